/*
 * Smooths the displayed location between fixes: each accepted fix starts a linear move from the
 * currently shown point to the new one, lasting about as long as the gap between fixes. Callers
 * feed fixes to update and sample position each frame; finish ends the move early. The free
 * functions at the end do the linear, wraparound-longitude and bearing blending, which
 * CameraAnimation uses too.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.LocationPoint
import com.galvitra.navigation.bearingDifference
import com.galvitra.navigation.longitudeDeltaDegrees
import com.galvitra.navigation.normalizeBearing

private const val DEFAULT_FIX_INTERVAL_MS = 1_000L
/**
 * Gaps over 5 s are not animated.
 */
private const val MAX_CONTINUOUS_FIX_GAP_MS = DEFAULT_FIX_INTERVAL_MS * 5
private const val MIN_ANIMATION_MS = 250L
private const val MAX_ANIMATION_MS = 1_500L
private const val MAX_ANIMATED_DISTANCE_METERS = 1_000.0

/**
 * Visual smoothing of the displayed location between fixes. [update], [position] and
 * [remainingMillis] take their times from the same clock.
 */
class LocationPresentation {
    private var from: LocationPoint? = null
    var target: LocationPoint? = null
        private set
    private var startedAt = 0L
    private var receivedAt: Long? = null
    private var duration = 0L

    /** False for a duplicate or an out-of-order/replayed fix. */
    fun update(point: LocationPoint?, now: Long, animate: Boolean = true): Boolean {
        if (point == target) return false
        val previousFixNanos = target?.elapsedRealtimeNanos
        val nextFixNanos = point?.elapsedRealtimeNanos
        // A fix whose timestamp is not newer is rejected, so a replayed fix cannot drag the marker
        // back.
        if (nextFixNanos != null && previousFixNanos != null && nextFixNanos <= previousFixNanos) return false
        // Starting from the point drawn now lets a fix that arrives mid-move continue without a
        // jump.
        val current = position(now)
        val received = receivedAt?.let { now - it }
        // The sensor timestamp gap is preferred, in ns turned to ms; otherwise time since the last
        // update, or 1 s for the first fix.
        val fixInterval = if (nextFixNanos != null && previousFixNanos != null) {
            (nextFixNanos - previousFixNanos) / 1_000_000L
        } else {
            received ?: DEFAULT_FIX_INTERVAL_MS
        }
        // Animates only when both ends exist, both gaps are within 5 s (fix gap at least 1 ms) and
        // the move is at most 1 km; otherwise the marker snaps.
        val continuous = animate &&
            point != null &&
            current != null &&
            fixInterval in 1L..MAX_CONTINUOUS_FIX_GAP_MS &&
            (received == null || received in 0L..MAX_CONTINUOUS_FIX_GAP_MS) &&
            cameraDistanceMeters(
                current.latitude, current.longitude,
                point.latitude, point.longitude,
            ) <= MAX_ANIMATED_DISTANCE_METERS

        from = current
        target = point
        startedAt = now
        receivedAt = now
        // e.g. a 3000 ms gap is capped at 1500 ms and a 100 ms gap raised to 250 ms.
        duration = if (continuous) fixInterval.coerceIn(MIN_ANIMATION_MS, MAX_ANIMATION_MS) else 0L
        return true
    }

    /**
     * Zero once the move is over or when nothing is animating.
     */
    fun remainingMillis(now: Long): Long = (duration - (now - startedAt)).coerceAtLeast(0L)

    /**
     * Snaps to the target; the next position call returns it.
     */
    fun finish() {
        from = target
        duration = 0L
    }

    fun position(now: Long): LocationPoint? {
        val destination = target ?: return null
        val origin = from ?: return destination
        if (duration == 0L || remainingMillis(now) == 0L) return destination
        val fraction = ((now - startedAt).toDouble() / duration).coerceIn(0.0, 1.0)
        val originBearing = origin.bearingDegrees?.takeIf { it.isFinite() }
        val targetBearing = destination.bearingDegrees?.takeIf { it.isFinite() }
        // All fields other than latitude, longitude and bearing come from destination.
        return destination.copy(
            latitude = interpolate(origin.latitude, destination.latitude, fraction),
            longitude = interpolateLongitude(origin.longitude, destination.longitude, fraction),
            bearingDegrees = if (originBearing != null && targetBearing != null) {
                interpolateBearing(originBearing.toDouble(), targetBearing.toDouble(), fraction).toFloat()
            } else {
                targetBearing
            },
        )
    }
}

fun interpolate(from: Double, to: Double, fraction: Double): Double =
    from + (to - from) * fraction

fun interpolateLongitude(from: Double, to: Double, fraction: Double): Double {
    val delta = longitudeDeltaDegrees(from, to)
    // Shifts by 180, wraps into 0 to 360 for negatives too, and shifts back, so the result lies in
    // -180 up to but excluding 180; 180 becomes -180.
    return ((from + delta * fraction + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
}

/**
 * Steps from the start along bearingDifference, then normalizes the sum.
 */
fun interpolateBearing(from: Double, to: Double, fraction: Double): Double =
    normalizeBearing(from + bearingDifference(from, to) * fraction)
