@file:JvmName("AndroidLocationProviderKt")

package com.galvitra.location

import android.location.Location
import com.galvitra.domain.model.LocationPoint

// Optional readings are kept only when the fix reports them and they are finite.
fun Location.toPoint(): LocationPoint {
    // Negative speed, accuracy and bearing accuracy are dropped; bearing and altitude keep
    // negative values.
    val speedMetersPerSecond = speed.takeIf { hasSpeed() && it.isFinite() && it >= 0f }
    return LocationPoint(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy.takeIf { hasAccuracy() && it.isFinite() && it >= 0f },
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearing.takeIf { hasBearing() && it.isFinite() },
        elevationMeters = altitude.takeIf { hasAltitude() && it.isFinite() },
        elapsedRealtimeNanos = elapsedRealtimeNanos,
        bearingAccuracyDegrees = bearingAccuracyDegrees.takeIf { hasBearingAccuracy() && it.isFinite() && it >= 0f },
        timestampMillis = time.takeIf { it > 0L },
    )
}
