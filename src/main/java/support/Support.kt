/*
 * Platform helpers: logging through android.util.Log, main-thread checks, a main-looper executor,
 * an AtomicState factory, and a builder that returns a future a FutureResolver completes.
 */
package support

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import concurrent.Completer
import concurrent.FutureResolver
import stateflow.AtomicState
import java.util.concurrent.Executor

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}

object MainThreads {
    /**
     * True only on the thread running the main looper.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().isCurrentThread

    @JvmStatic
    fun checkMainThread() {
        check(isMainThread()) { "Not in application's main thread" }
    }
}

object CameraExecutors {
    /**
     * Each execute makes a new Handler on the main looper and posts to it, so commands run later
     * on the main thread in the order posted.
     */
    @JvmStatic
    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object StateFlowFactory {
    @JvmStatic
    fun create(value: Any?): AtomicState = AtomicState(value)
}

object FutureBuilder {
    /** Hands a new completer to the resolver and returns its future; a throwing resolver fails it. */
    @JvmStatic
    fun getFuture(resolver: FutureResolver): ListenableFuture<Any?> {
        val completer = Completer()
        try {
            // The resolver's return value is ignored.
            resolver.attachCompleter(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return completer.future
    }
}
