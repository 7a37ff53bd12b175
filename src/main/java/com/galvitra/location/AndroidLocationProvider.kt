/*
 * Publishes the device location as a StateFlow of LocationState, using the fused location client
 * for fixes and LocationManager for the system switches. start checks permission and settings,
 * publishes WAITING, then registers a callback on the main looper whose results move the state to
 * ACTIVE or UNAVAILABLE. The running and callback fields mark the current request, and late events
 * from a replaced callback are dropped by an identity check. A settings receiver registered on
 * start re-runs the whole check when location mode or providers change. stop unregisters it,
 * removes updates and resets the state to the default.
 */
package com.galvitra.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import com.galvitra.domain.model.LocationPoint
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidLocationProvider(context: Context) : LocationProvider {
    private val appContext = context.applicationContext
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)
    /**
     * The !! makes construction throw if the service is missing.
     */
    private val locationManager = appContext.getSystemService(LocationManager::class.java)!!
    private val mutableState = MutableStateFlow(LocationState())

    /**
     * The live request's callback, compared by identity so events from an older or removed
     * callback are ignored.
     */
    private var callback: LocationCallback? = null
    private var running = false
    private var observingSettings = false

    override val state: StateFlow<LocationState> = mutableState.asStateFlow()

    override fun hasPermission(): Boolean = hasFinePermission() || hasCoarsePermission()

    override fun hasPrecisePermission(): Boolean = hasFinePermission()

    override fun start() {
        // Registered even when start returns early, so a later mode or provider change retries
        // start.
        observeSettings()
        val hasFine = hasFinePermission()
        // With neither permission, any running request is removed and DENIED is reported with
        // precise false.
        if (!hasFine && !hasCoarsePermission()) {
            removeUpdates()
            mutableState.value = LocationState(LocationStatus.DENIED)
            return
        }
        // With fine permission the GPS provider must also be on; with only coarse, the overall
        // location switch is enough. Example: fine granted, location on, GPS off gives DISABLED
        // with precise true.
        if (!locationManager.isLocationEnabled || (hasFine && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            removeUpdates()
            mutableState.value = LocationState(status = LocationStatus.DISABLED, precise = hasFine)
            return
        }
        // Already running: no second request is made and the state is left as is.
        if (running) return

        val priority = if (hasFine) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        // One fix per second at most, and update age 0 rules out a cached fix at first delivery.
        val request = LocationRequest.Builder(priority, 1_000)
            .setMinUpdateIntervalMillis(1_000)
            .setMaxUpdateAgeMillis(0)
            .build()

        // Shown until the first result arrives.
        mutableState.value = LocationState(status = LocationStatus.WAITING, precise = hasFine)
        val activeCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A null lastLocation leaves the previous state in place.
                if (!running || callback !== this) return
                val location = result.lastLocation ?: return
                mutableState.value = LocationState(
                    status = LocationStatus.ACTIVE,
                    point = location.toPoint(),
                    precise = hasFinePermission(),
                )
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                // Only a loss is reported; when availability returns, the next result sets ACTIVE
                // again.
                if (running && callback === this && !availability.isLocationAvailable) {
                    mutableState.value = LocationState(
                        status = LocationStatus.UNAVAILABLE,
                        precise = hasFinePermission(),
                    )
                }
            }
        }
        // Set before requesting so the callback's checks and the failure listener see this request
        // as current.
        callback = activeCallback
        running = true
        try {
            client.requestLocationUpdates(request, activeCallback, Looper.getMainLooper())
                .addOnFailureListener { exception ->
                    if (running && callback === activeCallback) {
                        running = false
                        callback = null
                        val status = if (exception is SecurityException) LocationStatus.DENIED else LocationStatus.ERROR
                        mutableState.value = LocationState(status, precise = hasFine)
                    }
                }
        } catch (_: SecurityException) {
            running = false
            callback = null
            mutableState.value = LocationState(LocationStatus.DENIED)
        }
    }

    override fun stop() {
        if (observingSettings) {
            // Unregistered first, so a settings change cannot restart updates during stop.
            appContext.unregisterReceiver(settingsReceiver)
            observingSettings = false
        }
        removeUpdates()
        // Default state: STOPPED, no point, precise false.
        mutableState.value = LocationState()
    }

    private fun removeUpdates() {
        // No-op when not running, which lets start's early exits call it unconditionally.
        if (!running) return
        running = false
        val oldCallback = callback
        // Cleared before removal so any late callback fails the identity check.
        callback = null
        if (oldCallback != null) {
            try {
                // Removal failures are only logged and do not change the published state.
                client.removeLocationUpdates(oldCallback)
                    .addOnFailureListener { exception ->
                        Log.w("AndroidLocationProvider", "Impossibile fermare gli aggiornamenti GPS.", exception)
                    }
            } catch (exception: SecurityException) {
                Log.w("AndroidLocationProvider", "Permesso GPS revocato durante l'arresto.", exception)
            }
        }
    }

    private fun observeSettings() {
        if (observingSettings) return
        val filter = IntentFilter().apply {
            addAction(LocationManager.MODE_CHANGED_ACTION)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        // From API 33 the receiver is registered as not exported; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(settingsReceiver, filter)
        }
        observingSettings = true
    }

    // Restarts updates whenever the location mode or providers change.
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores broadcasts arriving after stop.
            if (!observingSettings) return
            // Removing first matters: start returns early while running, so this forces a fresh
            // check and request.
            removeUpdates()
            start()
        }
    }

    private fun hasFinePermission() = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasCoarsePermission() = appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

// Optional readings are kept only when the fix reports them and they are finite.
fun Location.toPoint(): LocationPoint {
    // Accuracy, speed and bearing accuracy must also be non-negative, while bearing and altitude
    // may be negative; a time of 0 or less becomes null; elapsedRealtimeNanos is always copied.
    return LocationPoint(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy.takeIf { hasAccuracy() && it.isFinite() && it >= 0f },
        speedMetersPerSecond = speed.takeIf { hasSpeed() && it.isFinite() && it >= 0f },
        bearingDegrees = bearing.takeIf { hasBearing() && it.isFinite() },
        elevationMeters = altitude.takeIf { hasAltitude() && it.isFinite() },
        elapsedRealtimeNanos = elapsedRealtimeNanos,
        bearingAccuracyDegrees = bearingAccuracyDegrees.takeIf { hasBearingAccuracy() && it.isFinite() && it >= 0f },
        timestampMillis = time.takeIf { it > 0L },
    )
}
