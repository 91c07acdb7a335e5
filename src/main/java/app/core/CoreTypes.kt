/*
 * Declares shared camera-session types plus two callbacks whose behaviour is picked by an integer
 * tag. SessionRuntime only bundles a session with its callbacks, surface maps, request processor
 * and options, and CameraQuirkLookup wraps a registry of feature names per camera id. TaggedTask
 * and MultiHandler each act for one tag and do nothing for any other, so the tag decides what
 * their untyped slots must hold.
 */
package app.core

import camera2.StateCallbacks
import camera2compat.SessionOptions
import capture.RequestProcessor
import com.google.common.util.concurrent.FutureCallback
import lifecycle.CameraProviderState
import support.Logger
import ui.HostComponent
import util.ValueConsumer

class ConcurrentSequencer

enum class CreationState { PENDING, CREATING, CREATED }

class SessionHandle

class SessionRuntime(
    val session: SessionHandle,
    val callbacks: StateCallbacks,
    val sessionType: Int,
    val streamToSurfaceMap: Map<*, *>,
    val outputToSurfaceMap: Map<*, *>,
    val requestProcessor: RequestProcessor,
    val options: SessionOptions,
    val supported: Boolean
)

/** Each camera's feature names by camera id. */
class QuirkRegistry(private val features: Map<String, Set<String>>) {
    fun find(cameraId: String): Set<String>? = features[cameraId]
}

class CameraQuirkLookup(val registry: QuirkRegistry)

/** Tag 20 unbinds the cameras of the CameraProviderState in target. */
class TaggedTask(private val tag: Int, private val target: Any?) : Runnable {
    override fun run() {
        if (tag == 20) {
            (target as CameraProviderState).cameraMap.clear()
        }
    }
}

/** Tag 23: first is a TopicOperationQueue whose first slot takes the output. */
class MultiHandler(private val first: Any?, second: Any?, private val tag: Int, flag: Boolean) : FutureCallback<Any?> {
    /**
     * Tag 0 matches no branch, so a handler built this way ignores both success and failure.
     */
    constructor(host: HostComponent) : this(host, null, 0, false)

    override fun onSuccess(value: Any?) {
        if (tag == 23) {
            ((first as TopicOperationQueue).first as ValueConsumer).accept(value)
        }
    }

    override fun onFailure(t: Throwable) {
        if (tag == 23) {
            Logger.error("DualSurfaceProcessorNode", "Failed to link output surface", t)
        }
    }
}
