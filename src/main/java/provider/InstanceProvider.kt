/*
 * Supplies an instance on each get, which may be null.
 */
package provider

fun interface InstanceProvider {
    fun get(): Any?
}
