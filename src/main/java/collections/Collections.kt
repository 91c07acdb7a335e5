/*
 * An ArrayDeque that exposes its size as count, plus a list-copy helper.
 */
package collections

import java.util.ArrayDeque

class RingDeque : ArrayDeque<Any?>() {
    val count: Int
        get() = size
}

object CollectionConversions {
    @JvmStatic
    fun toList(items: Collection<Any?>): List<Any?> = ArrayList(items)
}
