package futures

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import concurrent.Completer
import listenable.PendingResult
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

typealias FutureCallback = com.google.common.util.concurrent.FutureCallback<Any?>

object ImmediateFuture {
    @JvmField
    val NULL_RESULT: PendingResult = Futures.immediateFuture(null)
}

object FutureOps {
    @JvmStatic
    fun transformAsync(future: PendingResult, function: AsyncFunction<Any?, Any?>, executor: Executor): PendingResult =
        Futures.transformAsync(future, function, executor)
}

/** Hands the finished future's value, or its failure, to the callback. */
class CallbackListener(tag: Int, private val future: PendingResult, private val callback: FutureCallback) :
    Runnable {
    override fun run() {
        val value = try {
            Futures.getDone(future)
        } catch (e: ExecutionException) {
            return callback.onFailure(e.cause ?: e)
        } catch (e: RuntimeException) {
            return callback.onFailure(e)
        }
        callback.onSuccess(value)
    }
}

class FutureChain {
    var completer: Completer? = null
}
