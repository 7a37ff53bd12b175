/*
 * Turns successive map-matched GPS fixes into an arrival estimate. update rejects stale,
 * inaccurate, off-track, ambiguous or reversed fixes, and classifies each accepted fix as moving
 * or stopped. It records the distance gained over sample intervals of at least 5 s. estimate then
 * turns an exponentially weighted pace over the last 3 minutes into remaining seconds and a
 * wall-clock arrival time. The fields previous, sampleAnchor and stationaryAnchor carry continuity
 * between calls, and clearContinuity drops them whenever the segment, match generation or fix gap
 * breaks it. Interval arithmetic uses elapsed milliseconds; wallTimeMillis only stamps the
 * reported times.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/** Estimates arrival from matched progress, with elapsed-time pauses and decayed moving pace. */
class ArrivalTimeEstimator(track: Track) {
    /**
     * Snapshot of an accepted fix: elapsed time in ms, travelled distance along the track, matched
     * segment index and match generation.
     */
    private data class Fix(val time: Long, val distance: Double, val segment: Int, val generation: Long)
    /**
     * Distance gained between two sample anchors; its length is at least SAMPLE_INTERVAL_MILLIS,
     * so estimate never divides by zero.
     */
    private data class Interval(val start: Long, val end: Long, val distance: Double)

    /**
     * Oldest first: update appends at the back and trims ended-window entries from the front.
     */
    private val intervals = ArrayDeque<Interval>()
    // Indices of segments whose start is far from the last point of the preceding non-empty segment.
    private val gapsBeforeSegments: Set<Int> = buildSet {
        var previousEnd: TrackPoint? = null
        track.segments.forEachIndexed { index, segment ->
            val first = segment.points.firstOrNull()
            val end = previousEnd
            // A segment starting more than 30 m from the preceding end is recorded as a gap.
            if (first != null && end != null && distanceMeters(end.latitude, end.longitude, first.latitude, first.longitude) > MAX_TRACK_COMPLETION_GAP_METERS) add(index)
            // Empty segments leave previousEnd unchanged, so the comparison skips over them.
            segment.points.lastOrNull()?.let { previousEnd = it }
        }
    }
    private var previous: Fix? = null
    /**
     * Start of the sample interval currently being accumulated.
     */
    private var sampleAnchor: Fix? = null
    /**
     * Last fix at which movement was detected; stop duration and displacement are measured from
     * it.
     */
    private var stationaryAnchor: Fix? = null
    private var paused = false
    /**
     * Time of the newest fix that passed validation, used to ignore duplicate or older fixes.
     */
    private var lastFixTime: Long? = null
    private var lastEstimate = ArrivalEstimate(ArrivalStatus.CALCULATING)

    /**
     * Unlike unavailable, reset also discards pace history and returns to INACTIVE.
     */
    fun reset() { intervals.clear(); clearContinuity(); lastFixTime = null; lastEstimate = ArrivalEstimate() }
    /**
     * Intervals inside the window survive, so the pace returns quickly after a short interruption,
     * but the next fix starts a new sample.
     */
    fun unavailable(status: ArrivalStatus, nowMillis: Long): ArrivalEstimate {
        trim(nowMillis); clearContinuity(); return state(status)
    }

    fun update(
        progress: TrackProgress?,
        point: LocationPoint?,
        offTrack: OffTrackState,
        guidance: TrackGuidance,
        nowMillis: Long,
        wallTimeMillis: Long,
    ): ArrivalEstimate {
        // Nanoseconds to milliseconds, on the same clock as nowMillis; a fix later than nowMillis
        // or more than 10 s older is rejected.
        val fixTime = point?.elapsedRealtimeNanos?.let { it / 1_000_000L }
        val accuracy = point?.accuracyMeters
        if (point == null || fixTime == null || fixTime !in 0..nowMillis ||
            nowMillis - fixTime > GPS_TIMEOUT_MILLIS || accuracy == null || !accuracy.isFinite() || accuracy !in 0f..CONTINUOUS_ACCURACY_LIMIT_METERS
        ) return unavailable(ArrivalStatus.WAITING_FOR_GPS, nowMillis)
        // CHECKING already suspends the estimate, before off-track is confirmed.
        if (offTrack.status == OffTrackStatus.OFF_TRACK || offTrack.status == OffTrackStatus.CHECKING ||
            progress?.matchStatus == TrackMatchStatus.OFF_TRACK) {
            return unavailable(ArrivalStatus.OFF_TRACK, nowMillis)
        }
        if (progress?.matchStatus == TrackMatchStatus.AMBIGUOUS || progress?.matchStatus == TrackMatchStatus.SEARCHING) {
            return unavailable(ArrivalStatus.MATCHING_TRACK, nowMillis)
        }
        val distance = progress?.travelledDistanceMeters
        val remaining = progress?.remainingDistanceMeters
        val matchedSegment = progress?.matchedSegmentIndex
        if (progress?.matchStatus != TrackMatchStatus.MATCHED || distance == null || remaining == null || matchedSegment == null ||
            !distance.isFinite() || !remaining.isFinite() || remaining < 0.0
        ) return unavailable(ArrivalStatus.WAITING_FOR_GPS, nowMillis)
        if (progress.travelDirection == TrackTravelDirection.BACKWARD) return unavailable(ArrivalStatus.REVERSE_DIRECTION, nowMillis)
        if (guidance.status == GuidanceStatus.WAITING_FOR_GPS) return unavailable(ArrivalStatus.WAITING_FOR_GPS, nowMillis)
        // A gap before any segment after the matched one means the track end cannot be reached
        // continuously; for example, matched segment 1 with gaps {3} gives DISCONTINUOUS_TRACK.
        if (gapsBeforeSegments.any { it > matchedSegment }) return unavailable(ArrivalStatus.DISCONTINUOUS_TRACK, nowMillis)
        // Repeated or older fixes return the previous result without touching any state.
        if (lastFixTime?.let { fixTime <= it } == true) return lastEstimate
        // Recorded before the segment-end and track-end branches, so duplicates of those fixes are
        // also ignored.
        lastFixTime = fixTime
        if (guidance.status == GuidanceStatus.SEGMENT_END) return unavailable(ArrivalStatus.SEGMENT_END, nowMillis)
        if (guidance.status == GuidanceStatus.TRACK_END) {
            clearContinuity(); lastEstimate = ArrivalEstimate(ArrivalStatus.ARRIVED, 0, wallTimeMillis, wallTimeMillis, null); return lastEstimate
        }
        // Within 10 m of the end, but guidance has not reported TRACK_END yet.
        if (remaining <= ARRIVED_REMAINING_METERS) return unavailable(ArrivalStatus.CALCULATING, nowMillis)
        trim(nowMillis)
        val fix = Fix(fixTime, distance, matchedSegment, progress.matchGeneration)
        // More than 10 s between fixes, a segment change or a new match generation all restart
        // continuity, which also clears paused.
        previous?.let { if (fixTime - it.time > MAX_FIX_GAP_MILLIS || it.segment != fix.segment || it.generation != fix.generation) clearContinuity() }
        // fixTime is later than previous.time here because of the duplicate check. An example is
        // 500 m in 5 s, which gives 100 m/s, above 90, so the fix is treated as a jump.
        previous?.let { if (abs(distance - it.distance) / ((fixTime - it.time) / 1000.0) > MAX_OBSERVED_SPEED_METERS_PER_SECOND) return unavailable(ArrivalStatus.CALCULATING, nowMillis) }
        val stopped = stationaryAnchor ?: fix
        // A plausible reported speed decides alone. Without one, displacement from the stop anchor
        // must exceed the accuracy clamped to 8..20 m: accuracy 5 gives 8 m, 15 gives 15 m, 40
        // gives 20 m.
        val movingNow = point.speedMetersPerSecond?.takeIf { it.isFinite() && it in 0f..MAX_OBSERVED_SPEED_METERS_PER_SECOND.toFloat() }?.let { it >= MIN_MOVING_SPEED }
            ?: (abs(distance - stopped.distance) > max(POSITION_MOVEMENT_MINIMUM_METERS, min(POSITION_MOVEMENT_MAXIMUM_METERS, accuracy.toDouble())))
        if (movingNow) {
            // After a pause, sampling restarts at the first moving fix, so the stopped time is
            // never counted as travel.
            if (paused) { sampleAnchor = fix }
            stationaryAnchor = fix; paused = false
        } else if (fixTime - stopped.time >= STOP_MILLIS) {
            stationaryAnchor = stopped
            while (intervals.lastOrNull()?.let { it.end > stopped.time } == true) intervals.removeLast()
            previous = fix; sampleAnchor = null; paused = true
            return state(ArrivalStatus.PAUSED)
        } else stationaryAnchor = stopped
        previous = fix
        val sample = sampleAnchor
        if (sample == null) sampleAnchor = fix
        else if (fixTime - sample.time >= SAMPLE_INTERVAL_MILLIS) {
            intervals.addLast(Interval(sample.time, fixTime, distance - sample.distance)); sampleAnchor = fix
        }
        return estimate(remaining, nowMillis, wallTimeMillis)
    }

    /**
     * Each interval is clipped to the 180 s window, and its distance is scaled to the clipped
     * part. It is then weighted by a 60 s half-life on its midpoint age: 60 s old weighs 0.5, and
     * 120 s weighs 0.25.
     */
    private fun estimate(remaining: Double, nowElapsedMillis: Long, nowUtcMillis: Long): ArrivalEstimate {
        var totalSeconds = 0.0; var rawDistance = 0.0; var weightedSeconds = 0.0; var weightedDistance = 0.0
        intervals.forEach { interval ->
            val start = max(interval.start, nowElapsedMillis - SPEED_WINDOW_MILLIS)
            val seconds = (interval.end - start).coerceAtLeast(0L).toDouble()
            val distance = interval.distance * (seconds / (interval.end - interval.start))
            val age = nowElapsedMillis - ((start + interval.end) / 2.0)
            val weight = exp(-ln(2.0) * age / SPEED_WEIGHT_HALF_LIFE_MILLIS)
            totalSeconds += seconds / 1000.0; rawDistance += distance
            weightedSeconds += seconds / 1000.0 * weight; weightedDistance += distance * weight
        }
        // The unweighted totals must reach 30 s and 100 m before any pace is trusted.
        if (totalSeconds < MIN_MEASURED_SECONDS || rawDistance < MIN_MEASURED_DISTANCE_METERS || weightedSeconds <= 0.0) {
            return state(ArrivalStatus.CALCULATING)
        }
        // Example: 50 weighted metres over 10 weighted seconds gives 5 m/s.
        val speed = weightedDistance / weightedSeconds
        if (!speed.isFinite() || speed < MIN_MOVING_SPEED || speed > MAX_OBSERVED_SPEED_METERS_PER_SECOND) {
            return state(ArrivalStatus.CALCULATING)
        }
        // Rounded up with a 1 s floor: 1201 m at 5 m/s gives 240.2, which becomes 241 s.
        val seconds = ceil(remaining / speed).toLong().coerceAtLeast(1L)
        // Refuses results where adding seconds × 1000 to the wall time would overflow Long.
        if (seconds > (Long.MAX_VALUE - nowUtcMillis.coerceAtLeast(0L)) / 1000L) {
            return state(ArrivalStatus.CALCULATING)
        }
        lastEstimate = ArrivalEstimate(
            ArrivalStatus.READY, seconds, nowUtcMillis + seconds * 1000L, nowUtcMillis, speed)
        return lastEstimate
    }

    private fun trim(nowElapsedMillis: Long) {
        // Only intervals that end before the window are dropped; partly covered ones are clipped
        // in estimate.
        while (intervals.firstOrNull()?.let { it.end <= nowElapsedMillis - SPEED_WINDOW_MILLIS } == true) intervals.removeFirst()
    }
    private fun clearContinuity() { previous = null; sampleAnchor = null; stationaryAnchor = null; paused = false }
    private fun state(status: ArrivalStatus) = ArrivalEstimate(status).also { lastEstimate = it }

    /**
     * Times are elapsed milliseconds, distances metres, speeds metres per second.
     */
    private companion object {
        const val SPEED_WINDOW_MILLIS = 180_000L
        const val SPEED_WEIGHT_HALF_LIFE_MILLIS = 60_000.0
        const val SAMPLE_INTERVAL_MILLIS = 5_000L
        const val STOP_MILLIS = 10_000L
        const val GPS_TIMEOUT_MILLIS = 10_000L
        const val MAX_FIX_GAP_MILLIS = 10_000L
        const val MAX_TRACK_COMPLETION_GAP_METERS = 30.0
        const val CONTINUOUS_ACCURACY_LIMIT_METERS = 50f
        const val POSITION_MOVEMENT_MINIMUM_METERS = 8.0
        const val POSITION_MOVEMENT_MAXIMUM_METERS = 20.0
        const val MIN_MOVING_SPEED = 0.8
        const val MAX_OBSERVED_SPEED_METERS_PER_SECOND = 90.0
        const val MIN_MEASURED_SECONDS = 30.0
        const val MIN_MEASURED_DISTANCE_METERS = 100.0
        const val ARRIVED_REMAINING_METERS = 10.0
    }
}
