package binder

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

open class BaseProxy(val remote: IBinder, private val descriptor: String) {
    /** A parcel that already carries this interface's token. */
    fun obtainData(): Parcel {
        // The caller owns the parcel and should recycle it after the transaction.
        val parcel = Parcel.obtain()
        // The receiving side checks this token before reading anything, so it must come first.
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }
}

object ParcelCodec {
    /** Writes 0 for null, else 1 followed by the value. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            // Readers check this flag before reading, so null costs one int.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
