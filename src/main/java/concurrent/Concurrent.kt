/*
 * The first set or setException completes the future; later calls return false and change nothing.
 */
package concurrent

import com.google.common.util.concurrent.SettableFuture

class Completer {
    val future: SettableFuture<Any?> = SettableFuture.create()

    fun set(value: Any?): Boolean = future.set(value)

    fun setException(error: Throwable): Boolean = future.setException(error)
}

fun interface FutureResolver {
    fun attachCompleter(completer: Completer): Any
}
