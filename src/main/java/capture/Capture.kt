package capture

import collections.RingDeque

/**
 * Holds no state; SessionRuntime keeps one per session.
 */
class RequestProcessor

class PendingRequest

/** Handles what is pending, taking what it handles off the deque. */
fun interface BatchProcessor {
    /**
     * Items left on the deque after this call stay pending.
     */
    fun process(pending: RingDeque)
}
