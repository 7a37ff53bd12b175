/*
 * Holds one position fix; a null field means that reading is unavailable, and the last three
 * default to null.
 */
package com.galvitra.domain.model

data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
    val elevationMeters: Double?,
    /** Monotonic time of the fix, optional. */
    val elapsedRealtimeNanos: Long? = null,
    val bearingAccuracyDegrees: Float? = null,
    val timestampMillis: Long? = null
)
