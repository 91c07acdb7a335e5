/*
 * Shared state of a camera provider: its instance, context, init and shutdown futures, maps of
 * cameras and configs, and a lock object.
 */
package lifecycle

import android.content.Context
import camera.CameraXInstance
import com.google.common.util.concurrent.ListenableFuture

class CameraProviderState {
    val lock = Any()
    var cameraX: CameraXInstance? = null
    var context: Context? = null
    var initFuture: ListenableFuture<Any?>? = null
    var shutdownFuture: ListenableFuture<Any?>? = null
    val cameraMap = HashMap<Any?, Any?>()
    val configMap = HashMap<Any?, Any?>()

    /**
     * Sets both references together; passing nulls clears them.
     */
    fun configure(cameraX: CameraXInstance?, context: Context?) {
        this.cameraX = cameraX
        this.context = context
    }
}
