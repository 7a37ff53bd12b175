package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Places fixes along a track. Each stretch of the track that comes within tolerance of the fix
 * gives one candidate (its nearest point), and [TrackPositionMatcher] picks among them.
 */
class TrackProgressCalculator(private val track: Track) {
    /**
     * Distance along the track at each point of each segment. It is never
     * reset between segments and the gap between segments is not counted, the same measure
     * guidance and the map overlay use.
     */
    private val pointDistances: List<DoubleArray>
    val totalDistanceMeters: Double
    private val matcher = TrackPositionMatcher()
    private var lastMatch = TrackMatch(TrackMatchStatus.UNAVAILABLE)

    init {
        var cumulative = 0.0
        pointDistances = track.segments.map { segment ->
            DoubleArray(segment.points.size) { index ->
                if (index > 0) {
                    val previous = segment.points[index - 1]
                    val point = segment.points[index]
                    cumulative += distanceMeters(previous.latitude, previous.longitude, point.latitude, point.longitude)
                }
                cumulative
            }
        }
        totalDistanceMeters = cumulative
    }

    /** Forgets the matched position, so the next match has to be confirmed again. */
    fun invalidate() {
        matcher.invalidate()
        lastMatch = TrackMatch(TrackMatchStatus.UNAVAILABLE, generation = lastMatch.generation)
    }

    /**
     * Returns null only for a track without points. A null point gives the total alone, marked
     * unavailable.
     */
    fun progress(point: LocationPoint?): TrackProgress? {
        if (track.segments.all { it.points.isEmpty() }) return null
        if (point == null) {
            return TrackProgress(totalDistanceMeters, matchGeneration = lastMatch.generation)
        }
        val accuracy = point.accuracyMeters?.takeIf { it.isFinite() && it in 0f..MAX_TRACK_ACCURACY_METERS }
        val tolerance = accuracy?.let(::trackToleranceMeters)
        var nearest = Double.POSITIVE_INFINITY
        val candidates = mutableListOf<TrackProjection>()
        track.segments.forEachIndexed { segmentIndex, segment ->
            val legs = legProjections(segmentIndex, segment.points, point)
            legs.forEachIndexed { index, leg ->
                nearest = minOf(nearest, leg.distanceFromTrack)
                // Only the closest leg of each stretch within tolerance is a candidate, so one
                // approach of the track gives one candidate and separate branches stay separate.
                if (tolerance != null && leg.distanceFromTrack <= tolerance &&
                    (index == 0 || leg.distanceFromTrack < legs[index - 1].distanceFromTrack) &&
                    (index == legs.lastIndex || leg.distanceFromTrack <= legs[index + 1].distanceFromTrack)
                ) candidates += leg.copy(bearing = legBearing(segment.points, index))
            }
        }
        lastMatch = matcher.update(candidates, point)
        val travelled = lastMatch.projection
            ?.takeIf { lastMatch.status == TrackMatchStatus.MATCHED }
            ?.distanceAlongTrack
            ?.coerceIn(0.0, totalDistanceMeters)
        return TrackProgress(
            totalDistanceMeters = totalDistanceMeters,
            travelledDistanceMeters = travelled,
            remainingDistanceMeters = travelled?.let { totalDistanceMeters - it },
            distanceFromTrackMeters = nearest.takeIf { it.isFinite() },
            matchedSegmentIndex = lastMatch.projection?.segmentIndex?.takeIf { travelled != null },
            matchStatus = lastMatch.status,
            travelDirection = lastMatch.direction,
            matchGeneration = lastMatch.generation,
        )
    }

    /** Bearing of a leg, null for a single point or a leg of zero length. */
    private fun legBearing(points: List<TrackPoint>, index: Int): Double? {
        val start = points[index]
        val end = points.getOrNull(index + 1) ?: return null
        if (start.latitude == end.latitude && start.longitude == end.longitude) return null
        return bearingDegrees(start.latitude, start.longitude, end.latitude, end.longitude)
    }

    /**
     * Nearest point of every leg of one segment, without bearing; a single-point segment gives
     * that point. Uses a flat projection around the fix, adequate at the distances that matter
     * here.
     */
    private fun legProjections(segmentIndex: Int, points: List<TrackPoint>, fix: LocationPoint): List<TrackProjection> {
        val starts = pointDistances[segmentIndex]
        val latitudeScale = cos(Math.toRadians(fix.latitude))
        fun x(point: TrackPoint) = Math.toRadians(longitudeDeltaDegrees(fix.longitude, point.longitude)) *
            latitudeScale * EARTH_RADIUS_METERS
        fun y(point: TrackPoint) = Math.toRadians(point.latitude - fix.latitude) * EARTH_RADIUS_METERS
        if (points.size == 1) {
            return listOf(TrackProjection(hypot(x(points[0]), y(points[0])), starts[0], segmentIndex, null))
        }
        return (0 until points.lastIndex).map { index ->
            val start = points[index]
            val end = points[index + 1]
            val sx = x(start)
            val sy = y(start)
            val dx = x(end) - sx
            val dy = y(end) - sy
            val lengthSquared = dx * dx + dy * dy
            // The fix is the origin; the clamp keeps the nearest point on the leg.
            val ratio = if (lengthSquared == 0.0) 0.0 else ((-sx * dx - sy * dy) / lengthSquared).coerceIn(0.0, 1.0)
            TrackProjection(
                distanceFromTrack = hypot(sx + ratio * dx, sy + ratio * dy),
                distanceAlongTrack = starts[index] + ratio * (starts[index + 1] - starts[index]),
                segmentIndex = segmentIndex,
                bearing = null,
            )
        }
    }
}
