package lifecycle

import android.content.Context
import camera.CameraXInstance
import listenable.PendingResult

class CameraProviderState {
    val lock = Any()
    var cameraX: CameraXInstance? = null
    var context: Context? = null
    var initFuture: PendingResult? = null
    var shutdownFuture: PendingResult? = null
    val cameraMap = HashMap<Any?, Any?>()
    val configMap = HashMap<Any?, Any?>()

    fun configure(cameraX: CameraXInstance?, context: Context?) {
        this.cameraX = cameraX
        this.context = context
    }
}
