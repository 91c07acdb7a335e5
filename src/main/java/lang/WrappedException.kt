/*
 * Wraps any Throwable as the cause of an unchecked RuntimeException.
 */
package lang

class WrappedException(cause: Throwable) : RuntimeException(cause)
