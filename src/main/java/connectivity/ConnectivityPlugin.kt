/*
 * Turns a network's capabilities into the transport names a connectivity check reports.
 */
package connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class ConnectivityPlugin(val connectivityManager: ConnectivityManager) {
    companion object {
        /** The transports of a network with internet access, or "none" without one. */
        @JvmStatic
        fun describeCapabilities(capabilities: NetworkCapabilities?): List<String> {
            // Null capabilities and a network without internet capability both give the single
            // name none.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return listOf("none")
            }
            val names = ArrayList<String>()
            // Names are added in this fixed order, so wifi plus vpn gives [wifi, vpn]; an internet
            // network with none of these five transports gives [other].
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) names.add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) names.add("ethernet")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) names.add("vpn")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) names.add("mobile")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) names.add("bluetooth")
            if (names.isEmpty()) names.add("other")
            return names
        }
    }
}
