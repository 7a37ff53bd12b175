// Stand-in for com.google.android.gms:play-services-location, whose fused client needs the Google
// Play services app behind it. A small replacement with only the members that
// com.galvitra.location.AndroidLocationProvider calls, handing on to android.location.LocationManager
// (which Robolectric runs and through which a run or a test feeds fixes). Written from its callers,
// not from Google's code; Task and Tasks come from the real play-services-tasks package.
package com.google.android.gms.location

/** Stands for LocationAvailability: whether the provider serving the request is enabled. */
class LocationAvailability(val isLocationAvailable: Boolean)
