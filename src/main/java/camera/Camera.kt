/*
 * Declares the frame, plane and camera-instance types of the capture pipeline. SizedImageProxy
 * overrides only width, height and image info; close and every other call go to the wrapped image,
 * so closing the wrapper closes the source. CameraXInstance holds one instance's lifecycle: a
 * lock, a main-looper handler, its InitState, the future of its shutdown and a registry of
 * provider entries.
 */
package camera

import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import cameraimpl.CameraHandle
import cameraimpl.ProviderEntry
import com.google.common.util.concurrent.ListenableFuture
import futures.ImmediateFuture
import imageinfo.ImageInfoWrapper
import java.nio.ByteBuffer

class DynamicRangeSpec

interface ImageProxy {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getImageInfo(): ImageInfoWrapper
    fun close()
}

interface PlaneProxy {
    fun getBuffer(): ByteBuffer
    fun getRowStride(): Int
    fun getPixelStride(): Int
}

/** An image that answers the given size and info and leaves the rest to the source image. */
class SizedImageProxy(image: ImageProxy, private val size: Size, private val info: ImageInfoWrapper) :
    ImageProxy by image {
    override fun getWidth(): Int = size.width
    override fun getHeight(): Int = size.height
    override fun getImageInfo(): ImageInfoWrapper = info
}

data class ResolutionSpec(val resolution: Size, val cropRect: Rect, val rotationDegrees: Int)

data class CameraInputInfo(
    val resolution: Size,
    val cropRect: Rect,
    val camera: CameraHandle?,
    val rotationDegrees: Int,
    val mirroring: Boolean
)

enum class InitState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

class ProviderRegistry {
    val entries: MutableList<ProviderEntry> = ArrayList()
}

class CameraXInstance(val schedulerHandle: HandlerThread?) {
    val lock = Any()
    val handler = Handler(Looper.getMainLooper())
    var initState = InitState.UNINITIALIZED
    /**
     * Starts as an already completed null future, so waiting on it before a shutdown replaces it
     * returns at once.
     */
    var shutdownFuture: ListenableFuture<Any?> = ImmediateFuture.NULL_RESULT
    val providerRegistry = ProviderRegistry()

    companion object {
        @JvmStatic
        fun stopScheduler(handle: HandlerThread?) {
            // A null handle is skipped.
            handle?.quit()
        }
    }
}
