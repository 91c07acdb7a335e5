/*
 * Declares the image reader, listener, observer and surface types of the camera implementation.
 * ImageAvailableListener is a fun interface, so a lambda can be passed wherever a reader takes a
 * listener. SurfaceOutputConfig groups a main surface with shared ones and their mirror mode,
 * group id and dynamic range.
 */
package cameraimpl

import android.view.Surface
import camera.DynamicRangeSpec
import camera.ImageProxy
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

class CameraHandle

interface ImageReaderProxy {
    fun acquireLatestImage(): ImageProxy?
    fun acquireNextImage(): ImageProxy?
    fun clearOnImageAvailableListener()
    fun getMaxImages(): Int
    fun getImageFormat(): Int
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface?
    fun close()
    fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor)
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

interface DataObserver {
    fun onNewData(value: Any?)
    fun onError(t: Throwable)
}

class ProviderEntry(val owner: Any?)

class TagBundle(val tags: Map<String, Any?>) {
    companion object {
        /**
         * One shared bundle for images that carry no tags.
         */
        @JvmField
        val EMPTY = TagBundle(emptyMap())
    }
}

class SurfaceHandle(private val surfaceFuture: ListenableFuture<Any?>) {
    fun getSurfaceFuture(): ListenableFuture<Any?> = surfaceFuture
}

data class SurfaceOutputConfig(
    val surface: SurfaceHandle,
    val sharedSurfaces: List<SurfaceHandle>,
    val mirrorMode: Int,
    val surfaceGroupId: Int,
    val dynamicRange: DynamicRangeSpec
)
