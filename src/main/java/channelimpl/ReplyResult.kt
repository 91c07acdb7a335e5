package channelimpl

import channel.PlatformResult
import util.ValueConsumer

/** Sends a method call's answer back through reply; an unhandled method answers null. */
class ReplyResult(private val reply: ValueConsumer) : PlatformResult {
    fun success(value: Any?) {
        reply.accept(value)
    }

    fun notImplemented() {
        // Readers of the reply cannot tell this from success(null).
        reply.accept(null)
    }
}
