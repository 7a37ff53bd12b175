/*
 * Turns raw location fixes into numbered recording samples and folds committed samples into a
 * RecordingState holding chunked track lines, track-point count, distance and statistics.
 * candidate validates a fix against the last committed sample and the current session, then
 * assigns sequence and segment numbers and decides whether it is a track point; commit applies it.
 * candidate changes only the segment-break flag and the last observed fix time. restore rebuilds
 * everything by replaying stored points through commit in order.
 */
package com.galvitra.navigation

import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.TrackPoint
import java.time.Instant
import kotlin.math.max

class RecordingAccumulator {
    /**
     * Last committed track point, the basis for chunking, distance and the movement test.
     */
    private var last: RecordingPointEntity? = null
    /**
     * Last committed sample of any kind, the source of segment numbers and timing checks.
     */
    private var lastSample: RecordingPointEntity? = null
    private var sampleCount = 0
    /**
     * Fix time of the newest candidate that passed the ordering checks, even if it was later
     * rejected as a jump or never committed.
     */
    private var lastObservedMillis: Long? = null
    private var sessionStartedElapsedMillis: Long? = null
    private var statistics = RecordingStatisticsAccumulator()
    /**
     * When true, the next accepted candidate opens a new segment; only commit clears it.
     */
    private var breakSegment = true
    var state = RecordingState(); private set

    fun restore(
        id: String,
        startedAtMillis: Long,
        points: List<RecordingPointEntity>,
        mode: ActivityMode = ActivityMode.FREE_RECORDING,
        title: String? = null,
        endedAtMillis: Long? = null,
        trackId: String? = null,
    ) {
        // Rebuilding from defaults also resets active, pending and error to their defaults.
        state = RecordingState(id = id, startedAtMillis = startedAtMillis, mode = mode, title = title, endedAtMillis = endedAtMillis, trackId = trackId)
        statistics = RecordingStatisticsAccumulator()
        last = null; lastSample = null; sampleCount = 0; lastObservedMillis = null; sessionStartedElapsedMillis = null
        points.forEach { commit(it) }
        // Replay cleared the flag, so this makes the first live sample after a restore start a new
        // segment.
        breakSegment = true
    }

    fun breakSegment() { breakSegment = true }

    fun beginSession(elapsedMillis: Long) {
        sessionStartedElapsedMillis = elapsedMillis
        lastObservedMillis = null
        breakSegment = true
    }

    /**
     * Returns null for any rejected fix; a non-null result still has to be passed to commit to
     * take effect.
     */
    fun candidate(id: String, point: LocationPoint?, precise: Boolean, now: Long, wall: Long): RecordingPointEntity? {
        val point = point ?: return null
        val fix = point.elapsedRealtimeNanos?.div(1_000_000L) ?: return null
        // Fixes from before the current session started are ignored.
        sessionStartedElapsedMillis?.let { if (fix <= it) return null }
        val accuracy = point.accuracyMeters ?: return null
        // Imprecise, stale or out-of-range fixes are rejected and start a new segment.
        if (!precise || !accuracy.isFinite() || accuracy !in 0f..50f ||
            fix !in 0L..now || now - fix > 10_000L || !point.latitude.isFinite() || point.latitude !in -90.0..90.0 ||
            !point.longitude.isFinite() || point.longitude !in -180.0..180.0
        ) { breakSegment = true; return null }
        val previousSample = lastSample
        // A repeat of the last sample's fix time is dropped unless a break is pending.
        if (previousSample != null && fix == previousSample.elapsedMillis && !breakSegment) return null
        val observedBase = lastObservedMillis
        if (observedBase != null && fix <= observedBase) return null
        // Example: observed base 20000 ms and fix 36000 ms give a 16000 ms gap, over 15000, so a
        // new segment starts.
        val separated = breakSegment || previousSample == null ||
            fix - (observedBase ?: previousSample.elapsedMillis) > MAX_RECORDING_SAMPLE_GAP_MILLIS ||
            fix < previousSample.elapsedMillis
        // Set before the jump check, so a rejected jump still advances the observed time.
        lastObservedMillis = fix
        // Jumps implying more than 100 m/s are treated as glitches.
        if (previousSample != null && !separated) when {
            fix <= previousSample.elapsedMillis -> return null
            // Example: 300 m in 2 s is 150 m/s, so the fix is dropped and a break is requested.
            distanceMeters(previousSample.latitude, previousSample.longitude, point.latitude, point.longitude) /
                ((fix - previousSample.elapsedMillis) / 1000.0) > 100.0 -> { breakSegment = true; return null }
        }
        val previous = last
        // A sample becomes a track point only if it moved far enough and is not stationary jitter.
        val meaningful = separated || previous == null || run {
            val d = distanceMeters(previous.latitude, previous.longitude, point.latitude, point.longitude)
            val speed = point.speedMetersPerSecond
            // Example: accuracies 12 and 8 give max(3, 4) = 4 m; at a reported speed of 0 to 0.4
            // m/s the move must also reach max(10, accuracy) metres.
            d >= max(3.0, minOf(previous.accuracyMeters, accuracy) * .5) &&
                !(speed != null && speed.isFinite() &&
                    speed in 0f..0.4f && d < 10.0.coerceAtLeast(accuracy.toDouble()))
        }
        // The sequence continues from the last commit; the segment starts at 0 and goes up by one
        // when separated.
        return RecordingPointEntity(
            id,
            sampleCount,
            previousSample?.segment?.plus(if (separated) 1 else 0) ?: 0,
            point.latitude,
            point.longitude,
            point.elevationMeters.takeIf { it?.isFinite() == true },
            point.timestampMillis ?: (wall - (now - fix)),
            fix,
            accuracy,
            recordingSpeed(point.speedMetersPerSecond),
            meaningful,
        )
    }

    fun commit(point: RecordingPointEntity) {
        // Statistics see every sample, but only track points change the geometry.
        statistics.add(point)
        state = state.copy(statistics = statistics.snapshot())
        sampleCount = point.sequence + 1; lastSample = point; breakSegment = false
        if (!point.isTrackPoint) return
        // A track point in a new segment adds no distance and starts a fresh chunk, so segments
        // are never joined.
        val previous = last?.takeIf { it.segment == point.segment }
        val added = previous?.let { distanceMeters(it.latitude, it.longitude, point.latitude, point.longitude) } ?: 0.0
        val trackPoint = TrackPoint(point.latitude, point.longitude, point.elevation, Instant.ofEpochMilli(point.timestampMillis))
        val previousChunks = state.chunks
        val lastChunk = previousChunks.lastOrNull()
        // Full chunks start a new one that repeats the last point to keep the line connected.
        val chunks = when {
            previous == null || lastChunk == null -> previousChunks + RecordingChunk(listOf(trackPoint))
            // The repeated point is not counted again in pointCount.
            lastChunk.points.size >= CHUNK_SIZE -> previousChunks + RecordingChunk(listOf(lastChunk.points.last(), trackPoint))
            else -> previousChunks.dropLast(1) + RecordingChunk(lastChunk.points + trackPoint)
        }
        state = state.copy(chunks = chunks, pointCount = state.pointCount + 1, distanceMeters = state.distanceMeters + added)
        last = point; breakSegment = false
    }
}

/**
 * Largest chunk size before a new chunk is started.
 */
private const val CHUNK_SIZE = 128
