package channels

import kotlinx.coroutines.channels.Channel

/** What a try gives back when nothing can be sent or received; cause is set once the channel failed. */
class ClosedResult(val cause: Throwable?)

object ChannelResults {
    @JvmStatic
    fun getOrThrow(result: Any?): Any? {
        if (result is ClosedResult) {
            // A cause-less close still throws, so a missing value is never read as null.
            throw result.cause ?: IllegalStateException("Nothing was sent or received")
        }
        return result
    }
}

class EventChannel {
    /**
     * Unlimited capacity, so trySend fails only once the channel is closed.
     */
    private val channel = Channel<Any?>(Channel.UNLIMITED)

    /** True when this call closed the channel; cancel also drops what is buffered. */
    fun close(cancel: Boolean, cause: Throwable?): Boolean {
        // Close before cancel: cancel also closes, and close would then report false.
        val closed = channel.close(cause)
        if (cancel) {
            channel.cancel()
        }
        return closed
    }

    fun trySend(value: Any?): Any? {
        val result = channel.trySend(value)
        // Unit marks success so getOrThrow passes it through.
        return if (result.isSuccess) Unit else ClosedResult(result.exceptionOrNull())
    }

    fun tryReceive(): Any? {
        val result = channel.tryReceive()
        // An empty open channel also yields ClosedResult, with a null cause.
        return if (result.isSuccess) result.getOrNull() else ClosedResult(result.exceptionOrNull())
    }

    suspend fun receive(): Any? = channel.receive()
}
