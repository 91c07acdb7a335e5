// Stand-in: the location services library that defines this class is not served by a registry.
// It holds only what this project reads: the delivered locations, oldest first.
package com.google.android.gms.location

import android.location.Location

/**
 * Unlike the real class, this stub has no lastLocation.
 */
class LocationResult(val locations: List<Location>)
