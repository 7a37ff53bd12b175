/*
 * Walks every segment and point of a track once, accumulating distance, point count, elevation
 * range, ascent, descent and recorded duration into a TrackSummary. checkActive runs before each
 * segment and each point, so a caller can abort a long walk by throwing from it. Pairwise measures
 * use consecutive points within one segment only, because previous restarts at null per segment,
 * so gaps between segments add nothing.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import java.time.Duration

data class TrackSummary(
    val distanceMeters: Double,
    val pointCount: Int,
    val segmentCount: Int,
    val start: TrackPoint?,
    val finish: TrackPoint?,
    val minimumElevation: Double?,
    val maximumElevation: Double?,
    val ascentMeters: Double?,
    val descentMeters: Double?,
    val elevationIncomplete: Boolean,
    val recordedDuration: Duration?,
)

fun summarizeTrack(track: Track, checkActive: () -> Unit = {}): TrackSummary {
    var distance = 0.0
    var count = 0
    var usableSegments = 0
    var start: TrackPoint? = null
    var finish: TrackPoint? = null
    var minimumElevation: Double? = null
    var maximumElevation: Double? = null
    var ascent = 0.0
    var descent = 0.0
    var pairedElevations = 0
    var incompleteElevation = false
    var recordedDuration = Duration.ZERO
    var completeTiming = true
    var timedPairs = 0

    for (segment in track.segments) {
        checkActive()
        // Empty segments are skipped in segmentCount but still pass through checkActive.
        if (segment.points.isNotEmpty()) usableSegments++
        var previous: TrackPoint? = null
        for (point in segment.points) {
            checkActive()
            count++
            if (start == null) start = point
            finish = point
            // NaN or infinite elevations count as missing and set elevationIncomplete.
            val elevation = point.elevation?.takeIf(Double::isFinite)
            if (elevation == null) {
                incompleteElevation = true
            } else {
                minimumElevation = minimumElevation?.let { minOf(it, elevation) } ?: elevation
                maximumElevation = maximumElevation?.let { maxOf(it, elevation) } ?: elevation
            }
            // One missing timestamp, even on a lone point, voids the whole duration.
            if (point.timestamp == null) completeTiming = false

            previous?.let { old ->
                distance += distanceMeters(old.latitude, old.longitude, point.latitude, point.longitude)
                val oldElevation = old.elevation?.takeIf(Double::isFinite)
                if (oldElevation != null && elevation != null) {
                    val delta = elevation - oldElevation
                    ascent += delta.coerceAtLeast(0.0)
                    // Subtracting the negative part keeps descent positive: elevations 100, 110,
                    // 105 give ascent 10, descent 5.
                    descent -= delta.coerceAtMost(0.0)
                    pairedElevations++
                }
                val oldTime = old.timestamp
                val newTime = point.timestamp
                // Equal timestamps are accepted as a zero step; a backwards step marks timing
                // incomplete instead.
                if (oldTime != null && newTime != null && !newTime.isBefore(oldTime)) {
                    recordedDuration += Duration.between(oldTime, newTime)
                    timedPairs++
                } else {
                    completeTiming = false
                }
            }
            previous = point
        }
    }

    // Ascent and descent are null, not zero, when no consecutive pair had two finite elevations,
    // such as single-point segments.
    return TrackSummary(
        distanceMeters = distance,
        pointCount = count,
        segmentCount = usableSegments,
        start = start,
        finish = finish,
        minimumElevation = minimumElevation,
        maximumElevation = maximumElevation,
        ascentMeters = ascent.takeIf { pairedElevations > 0 },
        descentMeters = descent.takeIf { pairedElevations > 0 },
        elevationIncomplete = incompleteElevation,
        recordedDuration = recordedDuration.takeIf {
            // A zero total is reported as null, so identical timestamps never yield a zero
            // duration.
            completeTiming && timedPairs > 0 && !it.isZero
        },
    )
}
