package locationclient

import app.core.TopicOperationQueue
import listeners.ListenerKey
import tasks.ResultSource

class LocationApi {
    /** Registered listeners by key. */
    val listeners = HashMap<ListenerKey, Any?>()

    /** Removes the listener under key; the result tells whether one was registered. */
    fun unregisterListener(key: ListenerKey, methodKey: Int): ResultSource {
        // methodKey is not used; an unknown key still completes, with false.
        return ResultSource().apply { setResult(listeners.remove(key) != null) }
    }
}

/** The handle holds the LocationApi (first), the active flag (second) and the ListenerHolder (third). */
class ListenerUnregistration(val handle: TopicOperationQueue)
