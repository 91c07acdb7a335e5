/*
 * checkNotDeleted throws IllegalStateException once deleted is set.
 */
package platform

import android.content.Context

class AppInstance(val applicationContext: Context) {
    var deleted = false

    fun checkNotDeleted() {
        check(!deleted) { "AppInstance was deleted" }
    }
}
