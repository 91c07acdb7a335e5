package tasks

import java.util.concurrent.Executor

fun interface Continuation {
    fun then(task: ResultSource): Any?
}

/** A result that is set once; continuations run when it is set, or at once if it already is. */
class ResultSource {
    var result: Any? = null
        private set
    private var waiting: MutableList<Runnable>? = ArrayList()

    fun setResult(value: Any?) {
        result = value
        // Cleared before running, so continuations added from inside one run at once.
        val ready = waiting.orEmpty()
        waiting = null
        ready.forEach { it.run() }
    }

    fun continueWith(executor: Executor, continuation: Continuation) {
        val step = Runnable { executor.execute { continuation.then(this) } }
        // Null waiting means the result is set, so the step runs now.
        waiting?.add(step) ?: step.run()
    }
}
