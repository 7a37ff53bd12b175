// Stand-in for com.google.android.gms:play-services-location, whose fused client needs the Google
// Play services app behind it. A small replacement with only the members that
// com.galvitra.location.AndroidLocationProvider calls, handing on to android.location.LocationManager
// (which Robolectric runs and through which a run or a test feeds fixes). Written from its callers,
// not from Google's code; Task and Tasks come from the real play-services-tasks package.
package com.google.android.gms.location

import android.location.Location

/** Stands for LocationResult: the fixes of one delivery, oldest first. */
class LocationResult(private val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}
