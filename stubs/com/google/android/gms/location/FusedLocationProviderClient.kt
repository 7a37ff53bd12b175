// Stand-in for com.google.android.gms:play-services-location, whose fused client needs the Google
// Play services app behind it. A small replacement with only the members that
// com.galvitra.location.AndroidLocationProvider calls, handing on to android.location.LocationManager
// (which Robolectric runs and through which a run or a test feeds fixes). Written from its callers,
// not from Google's code; Task and Tasks come from the real play-services-tasks package.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Stands for FusedLocationProviderClient. Each callback is registered as one LocationManager
 * listener on the provider its priority picks; fixes become LocationResults and the provider being
 * enabled or disabled becomes a LocationAvailability. A failed request, such as a SecurityException
 * when the permission is missing or revoked, fails the returned task.
 */
class FusedLocationProviderClient internal constructor(context: Context) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(LocationManager::class.java)!!
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> =
        try {
            val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) {
                LocationManager.GPS_PROVIDER
            } else {
                LocationManager.NETWORK_PROVIDER
            }
            checkPermission(provider)
            // A repeated request for the same callback replaces the earlier one.
            listeners.remove(callback)?.let(locationManager::removeUpdates)
            val listener = CallbackListener(callback)
            locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
            listeners[callback] = listener
            Tasks.forResult(null)
        } catch (exception: RuntimeException) {
            Tasks.forException(exception)
        }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> =
        try {
            listeners.remove(callback)?.let(locationManager::removeUpdates)
            Tasks.forResult(null)
        } catch (exception: RuntimeException) {
            Tasks.forException(exception)
        }

    // The GPS provider needs fine permission; the network provider takes either.
    private fun checkPermission(provider: String) {
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && (provider == LocationManager.GPS_PROVIDER || !granted(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            throw SecurityException("Location permission missing for the $provider provider.")
        }
    }

    private fun granted(permission: String) =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private class CallbackListener(private val callback: LocationCallback) : LocationListener {
        override fun onLocationChanged(location: Location) {
            callback.onLocationResult(LocationResult(listOf(location)))
        }

        override fun onProviderEnabled(provider: String) {
            callback.onLocationAvailability(LocationAvailability(true))
        }

        override fun onProviderDisabled(provider: String) {
            callback.onLocationAvailability(LocationAvailability(false))
        }
    }
}
