/*
 * View types for a list: a callback giving parent and child edges, layout params that carry
 * decoration insets beside margins, and a view group.
 */
package recycler

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface BoundsCallback {
    fun getChildAt(index: Int): View
    fun getParentStart(): Int
    fun getParentEnd(): Int
    fun getChildStart(view: View): Int
    fun getChildEnd(view: View): Int
}

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val decorInsets = Rect()
}

class ListLayout(context: Context) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }
}
