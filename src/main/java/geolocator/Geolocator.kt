/*
 * Callback types and holders that carry position updates and errors from a location tracker;
 * LocationTracker keeps the api, both optional callbacks, its registered callback and a recorder
 * of the last location.
 */
package geolocator

import android.location.Location
import errors.ErrorCodes
import locationclient.LocationApi

fun interface PositionChangedCallback {
    fun onPositionChanged(location: Location)
}

fun interface ErrorCallback {
    fun onError(code: ErrorCodes)
}

class LocationRecorder {
    /**
     * Null until the first record; only record can change it.
     */
    var last: Location? = null
        private set

    fun record(location: Location) {
        last = location
    }
}

class LocationOptions(val useMslAltitude: Boolean)

class LocationTracker(
    val api: LocationApi,
    val positionChangedCallback: PositionChangedCallback?,
    val errorCallback: ErrorCallback?
) {
    /** The LocationCallbackImpl registered with the api. */
    var callback: LocationCallbackImpl? = null
    val locationRecorder = LocationRecorder()
}

class LocationCallbackImpl(val tracker: LocationTracker, val options: LocationOptions?)
