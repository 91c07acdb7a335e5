/*
 * Types for keyed listener registration; as a data class, ListenerKey matches by type name and
 * listener.
 */
package listeners

class ListenerRegistration

data class ListenerKey(val listenerType: String, val listener: Any?)

class ListenerHolder(val listenerKey: ListenerKey?)

interface ListenerNotifier {
    fun notifyListener(listener: Any?)
}

interface RemoteCall {
    fun accept(client: Any?, taskSource: Any?)
}
