/*
 * Counts the latch down only after the task returns, so a waiter sees its effects.
 */
package runnables

import java.util.concurrent.CountDownLatch

class LatchedRunnable(tag: Int, private val task: Runnable, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        task.run()
        latch.countDown()
    }
}
