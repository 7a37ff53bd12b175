// Stand-in for com.google.android.gms:play-services-location, whose fused client needs the Google
// Play services app behind it. A small replacement with only the members that
// com.galvitra.location.AndroidLocationProvider calls, handing on to android.location.LocationManager
// (which Robolectric runs and through which a run or a test feeds fixes). Written from its callers,
// not from Google's code; Task and Tasks come from the real play-services-tasks package.
package com.google.android.gms.location

/**
 * Stands for LocationRequest. LocationManager hands on only new fixes, never a cached one, so any
 * maxUpdateAgeMillis is met.
 */
class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateAgeMillis: Long,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateAgeMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun setMaxUpdateAgeMillis(millis: Long): Builder = apply { maxUpdateAgeMillis = millis }

        fun build(): LocationRequest =
            LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateAgeMillis)
    }
}
