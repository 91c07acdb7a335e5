/*
 * A checkState that throws IllegalStateException with the message, and a callback taking one
 * value.
 */
package util

object StateChecks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

fun interface ValueConsumer {
    fun accept(value: Any?)
}
