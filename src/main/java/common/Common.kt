/*
 * Argument checks that hand back the checked value, and a Parcelable that writes only its Bundle.
 */
package common

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

object Checks {
    /**
     * The message comes first here but second in checkNotEmpty.
     */
    @JvmStatic
    fun checkNotNull(message: String, value: Any?): Any = value ?: throw NullPointerException(message)

    @JvmStatic
    fun checkNotEmpty(value: String, message: String): String {
        require(value.isNotEmpty()) { message }
        return value
    }
}

class ParcelableRequest(val data: Bundle) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(data)
    }
}
