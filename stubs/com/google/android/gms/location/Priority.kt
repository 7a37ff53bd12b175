// Stand-in for com.google.android.gms:play-services-location, whose fused client needs the Google
// Play services app behind it. A small replacement with only the members that
// com.galvitra.location.AndroidLocationProvider calls, handing on to android.location.LocationManager
// (which Robolectric runs and through which a run or a test feeds fixes). Written from its callers,
// not from Google's code; Task and Tasks come from the real play-services-tasks package.
package com.google.android.gms.location

/**
 * Stands for Priority: HIGH_ACCURACY is served by the GPS provider, BALANCED_POWER_ACCURACY by the
 * network provider.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
