/*
 * Runs every command at once on the calling thread.
 */
package executors

import java.util.concurrent.Executor

enum class InlineExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) {
        command.run()
    }
}
