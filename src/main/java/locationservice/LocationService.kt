/*
 * A binder proxy that writes DESCRIPTOR as its interface token, and a client that holds such a
 * proxy.
 */
package locationservice

import android.os.IBinder
import binder.BaseProxy

class LocationServiceProxy(remote: IBinder) : BaseProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "locationservice.LocationService"
    }
}

class LocationClient(private val service: BaseProxy) {
    fun getService(): BaseProxy = service
}
