/*
 * A continuation that ignores its task and yields null.
 */
package taskops

import tasks.Continuation
import tasks.ResultSource

enum class IgnoredResult : Continuation {
    INSTANCE;

    override fun then(task: ResultSource): Any? = null
}
