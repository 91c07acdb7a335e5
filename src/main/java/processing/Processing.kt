/*
 * Prepares an edge surface's output for a consumer. EdgeSurface holds a stream spec, a surface
 * slot and linked and closed flags; LinkOutputFunction turns a Surface into a SurfaceOutput
 * pairing it with the format, the edge's resolution and both camera inputs.
 */
package processing

import android.util.Size
import android.view.Surface
import camera.CameraInputInfo
import camera.ResolutionSpec
import cameraimpl.SurfaceHandle
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class EdgeSurface(val streamSpec: ResolutionSpec, val hasCameraTransform: Boolean, val surfaceSlot: SurfaceHandle) {
    var consumerLinked = false
    var closed = false

    fun checkNotClosed() {
        check(!closed) { "Edge is already closed." }
    }
}

data class SurfaceOutput(
    val surface: Surface,
    val format: Int,
    val resolution: Size,
    val primaryInfo: CameraInputInfo,
    val secondaryInfo: CameraInputInfo
)

/** Turns the edge's ready Surface into the SurfaceOutput handed to the consumer. */
class LinkOutputFunction(
    private val edge: EdgeSurface,
    slot: SurfaceHandle,
    private val format: Int,
    private val primaryInfo: CameraInputInfo,
    private val secondaryInfo: CameraInputInfo
) : AsyncFunction<Any?, Any?> {
    /**
     * Completes at once; an input that is not a Surface throws ClassCastException.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> =
        Futures.immediateFuture(SurfaceOutput(input as Surface, format, edge.streamSpec.resolution, primaryInfo, secondaryInfo))
}
