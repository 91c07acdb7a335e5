/*
 * Future helpers: a shared completed null future, a runnable that reports a finished future to a
 * FutureCallback, and a holder for one Completer.
 */
package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import concurrent.Completer
import java.util.concurrent.ExecutionException

object ImmediateFuture {
    @JvmField
    val NULL_RESULT: ListenableFuture<Any?> = Futures.immediateFuture(null)
}

/** Hands the finished future's value, or its failure, to the callback. */
class CallbackListener(tag: Int, private val future: ListenableFuture<Any?>, private val callback: FutureCallback<Any?>) :
    Runnable {
    override fun run() {
        val value = try {
            Futures.getDone(future)
        } catch (e: ExecutionException) {
            // Unwrapped so the callback sees the original error.
            return callback.onFailure(e.cause ?: e)
        } catch (e: RuntimeException) {
            // Also catches what getDone throws for a future that is not yet done or was cancelled.
            return callback.onFailure(e)
        }
        callback.onSuccess(value)
    }
}

class FutureChain {
    var completer: Completer? = null
}
