package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint

/**
 * Estimates the direction of travel from validated location fixes.
 * It uses the native bearing while moving fast enough, or otherwise the vector
 * between an anchor fix and the current fix once they are further apart than
 * their combined accuracy.
 */
class MovementBearingEstimator {
    private var anchor: LocationPoint? = null
    private var lastNanos: Long? = null

    fun reset() {
        anchor = null
        lastNanos = null
    }

    fun update(point: LocationPoint): Double? {
        val nanos = point.elapsedRealtimeNanos
        if (nanos != null) {
            val previous = lastNanos
            if (previous != null && nanos <= previous) return null
        }
        // An untimed fix clears the ordering check, so the next timed fix is accepted.
        lastNanos = nanos

        val accuracy = point.accuracyMeters
            ?.takeIf { it.isFinite() && it in 0f..35f }
        if (accuracy == null) {
            anchor = null
            return null
        }
        val speed = point.speedMetersPerSecond
            ?.takeIf { it.isFinite() && it in 0f..90f }
        // Under 0.5 m/s counts as stationary: refresh the anchor and report no bearing.
        if (speed != null && speed < 0.5f) {
            anchor = point
            return null
        }
        val nativeBearing = point.bearingDegrees
            ?.takeIf { it.isFinite() }
        val nativeBearingAccuracy = point.bearingAccuracyDegrees
            ?.takeIf { it.isFinite() && it in 0f..35f }
        // A reported bearing accuracy outside 0..35° sends this fix to the anchor vector instead.
        if (nativeBearing != null && speed != null && speed >= 1.2f && (point.bearingAccuracyDegrees == null || nativeBearingAccuracy != null)) {
            anchor = point
            return normalizeBearing(nativeBearing)
        }

        val previous = anchor
        val previousNanos = previous?.elapsedRealtimeNanos
        // Untimed anchors, or ones more than 30 s old, restart the estimate.
        if (previous == null || nanos == null || previousNanos == null ||
            nanos - previousNanos > 30_000_000_000L
        ) {
            // Keep this fix only as the anchor for the next estimate.
            anchor = point
            return null
        }

        val seconds = (nanos - previousNanos) / 1_000_000_000.0
        val movedMeters = distanceMeters(
            previous.latitude,
            previous.longitude,
            point.latitude,
            point.longitude,
        )
        // Example: accuracies of 10 and 6 m need 16 m of movement; 3 and 2 m are floored to 8 m.
        val jointNoise = maxOf(8.0, (accuracy + (previous.accuracyMeters ?: accuracy)).toDouble())
        // The anchor is kept so small moves can add up across fixes.
        if (seconds <= 0.0 || movedMeters < jointNoise) return null

        anchor = point
        val impliedSpeed = movedMeters / seconds
        if (impliedSpeed !in 0.5..90.0) return null
        return bearingDegrees(
            previous.latitude,
            previous.longitude,
            point.latitude,
            point.longitude,
        )
    }
}
