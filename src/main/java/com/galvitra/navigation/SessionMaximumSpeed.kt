/*
 * Tracks the highest live speed seen in a session, using only fresh, accurate fixes. Both times
 * and fix times are compared in milliseconds of elapsed realtime.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint

class SessionMaximumSpeed(private val startedAtMillis: Long) {
    private var maximum: Float? = null
    private var lastFixMillis: Long? = null

    fun reset() {
        maximum = null
        lastFixMillis = null
    }

    fun update(point: LocationPoint?, nowMillis: Long): Float? {
        val pointFixMillis = point?.elapsedRealtimeNanos?.let { it / 1_000_000L }
            ?.takeIf { it > startedAtMillis && it <= nowMillis && nowMillis - it <= LIVE_SPEED_MAX_AGE_MILLIS }
        val speed = pointFixMillis
            ?.takeIf { lastFixMillis == null || it > lastFixMillis!! }
            ?.also { lastFixMillis = it }
            ?.takeIf {
            // Accuracy must be finite and within 0 to 50 m.
            point?.accuracyMeters?.takeIf { accuracy -> accuracy.isFinite() && accuracy in 0f..50f } != null
        }
            ?.let { recordingSpeed(point?.speedMetersPerSecond) }
        if (speed != null) maximum = maxOf(maximum ?: speed, speed)
        // The previous maximum is returned even when this point was rejected.
        return maximum
    }

    private companion object {
        const val LIVE_SPEED_MAX_AGE_MILLIS = 10_000L
    }
}
