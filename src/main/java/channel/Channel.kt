/*
 * Declares a named platform method call and the handler that answers it.
 */
package channel

class PlatformCall(val method: String)

interface PlatformResult

interface CallHandler {
    fun onMethodCall(call: PlatformCall, result: PlatformResult)
}
