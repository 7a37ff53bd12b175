/*
 * Turns successive location fixes into an announce distance. update drops out-of-order or
 * untrusted fixes and keeps at most three speeds from the last five seconds. It multiplies their
 * median by twelve seconds and clamps the result to 80–350 m. State carries between calls, and
 * reset restores the 200 m default.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint

const val DEFAULT_GUIDANCE_ANNOUNCE_DISTANCE_METERS = 200.0
private const val MIN_ANNOUNCE_DISTANCE_METERS = 80.0
private const val MAX_ANNOUNCE_DISTANCE_METERS = 350.0
private const val ANTICIPATION_SECONDS = 12.0
private const val SPEED_WINDOW_NANOS = 5_000_000_000L
private const val MAX_SPEED_ACCURACY_METERS = 20f
private const val MAX_PLAUSIBLE_SPEED_METERS_PER_SECOND = 90f
private const val MAX_SPEED_SAMPLES = 3

/**
 * Derives the guidance announce distance from the median of the most recent trusted
 * GPS speeds, so that a single speed spike does not change the distance on its own.
 */
class GuidanceAnticipation {
    private data class Sample(val nanos: Long, val speed: Double)

    private val samples = ArrayDeque<Sample>()
    private var lastNanos: Long? = null
    private var distance = DEFAULT_GUIDANCE_ANNOUNCE_DISTANCE_METERS

    fun reset() {
        samples.clear()
        lastNanos = null
        distance = DEFAULT_GUIDANCE_ANNOUNCE_DISTANCE_METERS
    }

    fun update(point: LocationPoint): Double {
        val nanos = point.elapsedRealtimeNanos
        // A missing or negative timestamp cannot be ordered, so all state is dropped and the
        // default is returned.
        if (nanos == null || nanos < 0L) {
            reset()
            return distance
        }
        val last = lastNanos
        // Stale or repeated fixes leave the state and the last distance untouched.
        if (last != null && nanos <= last) return distance
        lastNanos = nanos

        val provisionalSpeed = point.speedMetersPerSecond?.takeIf { it in 0f..MAX_PLAUSIBLE_SPEED_METERS_PER_SECOND }
        val trustedSpeed = provisionalSpeed != null &&
            point.accuracyMeters?.let { it in 0f..MAX_SPEED_ACCURACY_METERS } == true
        // Any untrusted fix, including one without accuracy, discards the history rather than
        // holding an old estimate.
        if (!trustedSpeed) {
            samples.clear()
            distance = DEFAULT_GUIDANCE_ANNOUNCE_DISTANCE_METERS
            return distance
        }

        while (samples.firstOrNull()?.let { nanos - it.nanos > SPEED_WINDOW_NANOS } == true) {
            samples.removeFirst()
        }
        samples.addLast(Sample(nanos, provisionalSpeed.toDouble()))
        while (samples.size > MAX_SPEED_SAMPLES) samples.removeFirst()
        // This takes the lower median: speeds 10, 30, 12 sort to 10, 12, 30, and index 1 gives 12
        // m/s, so 144 m. With two samples the slower one wins.
        val medianSpeed = samples.map { it.speed }.sorted()[(samples.size - 1) / 2]
        distance = (medianSpeed * ANTICIPATION_SECONDS)
            .coerceIn(MIN_ANNOUNCE_DISTANCE_METERS, MAX_ANNOUNCE_DISTANCE_METERS)
        return distance
    }
}
