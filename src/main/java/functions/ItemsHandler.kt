/*
 * A callback that receives a whole list of items at once.
 */
package functions

fun interface ItemsHandler {
    fun handle(items: List<Any?>)
}
