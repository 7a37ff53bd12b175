/*
 * Turns a recorded track into turn guidance. At construction, each segment's points get cumulative
 * distances, are thinned and simplified, and their corners are grouped into classified maneuvers.
 * Afterwards `update` is called once per location fix with the matcher's progress. It suspends
 * guidance on poor accuracy or uncertain matching; otherwise it moves a per-segment cursor past
 * maneuvers already driven, announces the next one within the distance `GuidanceAnticipation`
 * returns, and reports segment or track end. The cursor fields persist across calls and reset when
 * the matched segment or match generation changes.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import com.galvitra.domain.model.TrackSegment
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Small geometric service that extracts guidance points from the imported geometry.
 *
 * Maneuvers are derived for each [TrackSegment] on its own, so a segment never inherits
 * turn geometry from its predecessor.
 */
class TrackGuidanceCalculator(track: Track) {

    /**
     * Fixes whose accuracy is missing, not finite, negative or above this suspend guidance;
     * arrival uses the stricter MAX_ARRIVAL_ACCURACY_METERS.
     */
    private val maximumAccuracyMeters = 50f
    /**
     * Must stay declared above `segments`: `buildSegments` reads it during construction, and a
     * property declared later would still be 0.0 then.
     */
    private val arrivalDistanceMeters = END_DISTANCE_METERS
    /**
     * Only this segment can report TRACK_END; earlier ones report SEGMENT_END. It is -1 when no
     * segment has points.
     */
    private val lastPointSegmentIndex = track.segments.indexOfLast { it.points.isNotEmpty() }
    private val segments = buildSegments(track)
    private val anticipation = GuidanceAnticipation()

    /**
     * Derives one state for the current matched segment.
     */
    fun update(
        progress: TrackProgress?,
        location: LocationPoint?,
        offTrack: OffTrackState
    ): TrackGuidance {
        // A non-null accuracy implies a non-null location, which the later `location!!` relies on.
        val accuracy = location?.accuracyMeters
        if (accuracy == null || !accuracy.isFinite() || accuracy < 0f || accuracy > maximumAccuracyMeters) {
            return suspendGuidance()
        }
        // The gates run in this order, so an off-track check in progress outranks a reported
        // OFF_TRACK match.
        if (offTrack.status == OffTrackStatus.CHECKING) {
            return suspendGuidance(GuidanceStatus.CHECKING_TRACK)
        }
        if (offTrack.status == OffTrackStatus.OFF_TRACK || progress?.matchStatus == TrackMatchStatus.OFF_TRACK) {
            return suspendGuidance(GuidanceStatus.OFF_TRACK)
        }

        val travelled = progress?.travelledDistanceMeters
        val segmentIndex = progress?.matchedSegmentIndex
        if (progress?.matchStatus == TrackMatchStatus.AMBIGUOUS || progress?.matchStatus == TrackMatchStatus.SEARCHING) {
            return suspendGuidance(GuidanceStatus.MATCHING_TRACK)
        }
        if (progress == null || travelled == null || segmentIndex == null) return suspendGuidance()
        val segment = segments.getOrNull(segmentIndex) ?: return suspendGuidance()
        // Segments with one point, or no longer than the arrival distance, never guide.
        if (!segment.navigable) return suspendGuidance()
        if (progress.travelDirection == TrackTravelDirection.BACKWARD) {
            // Clearing the segment forces a full cursor reset when forward travel resumes, even on
            // the same segment and generation.
            currentSegment = null
            return suspendGuidance(GuidanceStatus.REVERSE_DIRECTION)
        }

        // A new segment or a rematch restarts the cursor at the first maneuver and drops any
        // latched announcement.
        if (currentSegment != segmentIndex || matchGeneration != progress.matchGeneration) {
            currentSegment = segmentIndex
            matchGeneration = progress.matchGeneration
            nextIndex = 0
            announcedIndex = null
            announcementDistance = null
            anticipation.reset()
        }

        // The result is the threshold at which the upcoming maneuver gets announced.
        val announceDistance = anticipation.update(location)

        // A maneuver counts as passed once travelled exceeds its end distance by more than 10 m.
        // For example, one ending at 500 m is skipped at 511 m but stays current at 509 m.
        while (nextIndex < segment.maneuvers.size &&
            travelled > segment.maneuvers[nextIndex].endDistanceMeters + PASS_MARGIN_METERS
        ) {
            nextIndex++
            announcedIndex = null
            announcementDistance = null
        }

        // `endDistance` counts along all earlier segments too, so travelled must be on that same
        // track-wide scale.
        val remainingDistance = (segment.endDistance - travelled).coerceAtLeast(0.0)
        if (remainingDistance <= arrivalDistanceMeters) {
            if (segmentIndex != lastPointSegmentIndex) return TrackGuidance(GuidanceStatus.SEGMENT_END)

            // Poorer fixes near the final end return a TrackGuidance built with only its defaults.
            if (accuracy > MAX_ARRIVAL_ACCURACY_METERS) return TrackGuidance()
            // Non-null because a navigable segment has at least two points.
            val endPoint = segment.endPoint!!

            val directDistance = distanceMeters(
                location!!.latitude,
                location.longitude,
                endPoint.latitude,
                endPoint.longitude
            )
            // Arrival is decided by straight-line distance to the last point, not by along-track
            // progress; until then the user is steered straight at it.
            return if (directDistance <= arrivalDistanceMeters) {
                TrackGuidance(GuidanceStatus.TRACK_END)
            } else {
                TrackGuidance(
                    GuidanceStatus.ACTIVE,
                    Maneuver.STRAIGHT,
                    directDistance
                )
            }
        } else {
            val upcoming = segment.maneuvers.getOrNull(nextIndex)
            // Measured to the corner where half the turn is reached, and floored at 0 between that
            // point and the pass margin.
            val turnDistance = upcoming?.let { (it.distanceMeters - travelled).coerceAtLeast(0.0) }
            // The announcement latches, so later threshold changes neither withdraw nor re-time
            // it. Example: a maneuver at 800 m, travelled 650 m and a threshold of 200 m give 150
            // m ≤ 200 m, so it is announced.
            if (turnDistance != null && (announcedIndex != nextIndex) && turnDistance <= announceDistance) {
                announcedIndex = nextIndex
                announcementDistance = announceDistance
            }
            val announced = upcoming != null && announcedIndex == nextIndex
            val following = if (announced) segment.maneuvers.getOrNull(nextIndex + 1) else null
            // A follower is attached only if its point lies more than 0 and at most 100 m beyond
            // the upcoming one; the 0.001 keeps an exact 100 m gap in range despite rounding.
            val secondManeuver = following
                ?.let { it.distanceMeters - upcoming!!.distanceMeters }
                ?.takeIf { it > 0.0 && it <= SECOND_MANEUVER_MAX_GAP_METERS + 0.001 }
                ?.let { SecondaryManeuver(following!!.maneuver, it) }
            // Before announcement the distance still points at the next maneuver, shown as
            // STRAIGHT; with none left it is the remaining segment distance.
            return TrackGuidance(
                GuidanceStatus.ACTIVE,
                if (announced) upcoming!!.maneuver else Maneuver.STRAIGHT,
                turnDistance ?: remainingDistance,
                secondManeuver,
                if (announced) announcementDistance else null
            )
        }
    }

    /**
     * Every suspension restarts anticipation but leaves the cursor fields untouched.
     */
    private fun suspendGuidance(
        status: GuidanceStatus = GuidanceStatus.WAITING_FOR_GPS
    ): TrackGuidance {
        anticipation.reset()
        return TrackGuidance(status)
    }

    internal fun maneuvers(segmentIndex: Int): List<TrackManeuver> = segments[segmentIndex].maneuvers

    private fun buildSegments(track: Track): List<Segment> {
        val result = mutableListOf<Segment>()
        // Never reset between segments; the gap from one segment's last point to the next one's
        // first adds nothing.
        var cumulativeDistance = 0.0
        for (segment in track.segments) {
            val vertices = mutableListOf<Vertex>()
            segment.points.forEachIndexed { index, point ->
                if (index > 0) {
                    val previous = segment.points[index - 1]
                    cumulativeDistance += distanceMeters(
                        previous.latitude,
                        previous.longitude,
                        point.latitude,
                        point.longitude
                    )
                }
                vertices += Vertex(point, cumulativeDistance)
            }
            result += Segment(
                endDistance = cumulativeDistance,
                maneuvers = findManeuvers(simplify(vertices)),
                navigable = vertices.size > 1 && cumulativeDistance - vertices.first().distance > arrivalDistanceMeters,
                endPoint = segment.points.lastOrNull()
            )
        }
        return result
    }

    /**
     * Groups neighbouring corners that turn the same way into one maneuver, placed where half of the
     * group's total turn has been reached.
     */
    private fun findManeuvers(vertices: List<Vertex>): List<TrackManeuver> {
        val corners = (1 until vertices.lastIndex)
            .mapNotNull { index ->
                val before = bearing(vertices[index - 1].point, vertices[index].point)
                val after = bearing(vertices[index].point, vertices[index + 1].point)
                // Normalizes the bearing change to [-180, 180), positive meaning right. For
                // example, 350° then 10° gives (10 - 350 + 540) % 360 - 180 = 20.
                val angle = ((after - before + 540.0) % 360.0) - 180.0
                if (abs(angle) < MIN_CORNER_DEGREES) null else Corner(vertices[index].distance, angle)
            }

        val result = mutableListOf<TrackManeuver>()
        val group = mutableListOf<Corner>()
        // Emits at most one maneuver per group, then empties it; the sum is clamped to ±180, and
        // groups of 25 degrees or less emit nothing.
        fun flush() {
            val angle = group.sumOf { it.angle }.coerceIn(-180.0, 180.0)
            if (abs(angle) > STRAIGHT_LIMIT_DEGREES) {
                var accumulated = 0.0
                // Always finds a corner because the group turns one way, so the running absolute
                // sum reaches the whole turn. Example: corners of 10, 20 and 30 degrees at 100,
                // 110 and 125 m sum to 60; half, 30, is reached at 110 m, and the maneuver ends at
                // 125 m as RIGHT.
                val start = group.first {
                    accumulated += abs(it.angle)
                    accumulated >= abs(angle) / 2.0
                }
                result += TrackManeuver(start.distance, group.last().distance, angle, classify(angle))
            }
            group.clear()
        }

        for (corner in corners) {
            val last = group.lastOrNull()
            if (last != null) {
                val spacing = corner.distance - last.distance
                // Two sharp turns over 20 m apart stay separate; the group's sum is taken before
                // this corner joins.
                val hasSharpTurn = abs(group.sumOf { it.angle }) >= TURN_LIMIT_DEGREES && abs(corner.angle) >= TURN_LIMIT_DEGREES && spacing > 20.0
                // A group also ends on a change of turning side, a gap over 45 m, or a span over
                // 120 m from its first corner.
                if (last.angle * corner.angle <= 0.0 || spacing > MERGE_GAP_METERS ||
                    corner.distance - group.first().distance > MAX_CURVE_SPAN_METERS || hasSharpTurn
                ) flush()
            }
            group += corner
        }
        if (group.isNotEmpty()) {
            flush()
        }
        return result
    }

    /** Resamples vertices to at least 3 m spacing, then applies Ramer-Douglas-Peucker with a 5 m tolerance. */
    private fun simplify(vertices: List<Vertex>): List<Vertex> {
        if (vertices.size < 3) return vertices
        val reduced = buildList {
            add(vertices.first())
            // Drops interior vertices less than 3 m along the track from the last kept one.
            vertices.drop(1).dropLast(1).forEach { if (it.distance - last().distance >= MIN_POINT_SPACING_METERS) add(it) }
            // The final vertex is kept only if it adds length beyond the last kept one.
            if (vertices.last().distance > last().distance) add(vertices.last())
        }
        if (reduced.size < 3) return reduced

        val keep = BooleanArray(reduced.size)
        keep[0] = true
        keep[reduced.lastIndex] = true
        // Ranges wait on an explicit stack rather than recursion; both ends are always kept.
        val pending = ArrayDeque<Pair<Int, Int>>().apply { addLast(0 to reduced.lastIndex) }
        while (pending.isNotEmpty()) {
            val (start, end) = pending.removeLast()
            var bestIndex = -1
            // A vertex survives only if its offset strictly exceeds 5 m; the farthest such one
            // splits the range, and a range without one loses all its interior vertices.
            var bestDistance = SIMPLIFICATION_METERS
            for (index in start + 1 until end) {
                val distance = offsetMeters(reduced[index].point, reduced[start].point, reduced[end].point)
                if (distance > bestDistance) {
                    bestDistance = distance
                    bestIndex = index
                }
            }
            if (bestIndex >= 0) {
                keep[bestIndex] = true
                pending.addLast(start to bestIndex)
                pending.addLast(bestIndex to end)
            }
        }
        return reduced.filterIndexed { index, _ -> keep[index] }
    }

    private fun offsetMeters(point: TrackPoint, start: TrackPoint, end: TrackPoint): Double {
        // Projects onto a flat plane centred on start, shrinking east-west distances by
        // cos(latitude).
        val latitudeScale = cos(Math.toRadians(start.latitude))
        fun x(longitude: Double) = Math.toRadians(longitudeDeltaDegrees(start.longitude, longitude)) *
            latitudeScale * EARTH_RADIUS_METERS
        fun y(latitude: Double) = Math.toRadians(latitude - start.latitude) * EARTH_RADIUS_METERS
        val px = x(point.longitude)
        val py = y(point.latitude)
        val ex = x(end.longitude)
        val ey = y(end.latitude)
        val lengthSquared = ex * ex + ey * ey
        // When start and end coincide, the distance to start is used.
        if (lengthSquared == 0.0) return Math.hypot(px, py)
        // The clamp measures to the nearest point of the segment, not of the infinite line.
        val ratio = ((px * ex + py * ey) / lengthSquared).coerceIn(0.0, 1.0)
        return Math.hypot(px - ratio * ex, py - ratio * ey)
    }

    private fun bearing(start: TrackPoint, end: TrackPoint): Double {
        val startLatitude = Math.toRadians(start.latitude)
        val endLatitude = Math.toRadians(end.latitude)
        val longitudeDifference = Math.toRadians(end.longitude - start.longitude)
        val y = sin(longitudeDifference) * cos(endLatitude)
        val x = cos(startLatitude) * sin(endLatitude) -
            sin(startLatitude) * cos(endLatitude) * cos(longitudeDifference)
        // Initial great-circle bearing in degrees, clockwise from north, within [-180, 180].
        return Math.toDegrees(atan2(y, x))
    }

    private fun classify(angle: Double): Maneuver = when {
        // Thresholds are inclusive, so exactly 150 degrees is a hairpin and exactly 60 a full
        // turn.
        abs(angle) >= HAIRPIN_LIMIT_DEGREES -> if (angle < 0.0) Maneuver.HAIRPIN_LEFT else Maneuver.HAIRPIN_RIGHT
        abs(angle) >= TURN_LIMIT_DEGREES -> if (angle < 0.0) Maneuver.LEFT else Maneuver.RIGHT
        else -> if (angle < 0.0) Maneuver.SLIGHT_LEFT else Maneuver.SLIGHT_RIGHT
    }

    private data class Vertex(val point: TrackPoint, val distance: Double)
    private data class Corner(val distance: Double, val angle: Double)
    private data class Segment(
        val endDistance: Double,
        val maneuvers: List<TrackManeuver>,
        val navigable: Boolean,
        val endPoint: TrackPoint?
    )

    private var currentSegment: Int? = null
    private var matchGeneration: Long? = null
    /**
     * Index of the next unpassed maneuver in the current segment.
     */
    private var nextIndex = 0
    /**
     * Set together with `announcementDistance`, the threshold that triggered the announcement.
     */
    private var announcedIndex: Int? = null
    private var announcementDistance: Double? = null
}

/**
 * Internal so that other code in the module shares the arrival distance.
 */
internal const val END_DISTANCE_METERS = 10.0
private const val HAIRPIN_LIMIT_DEGREES = 150.0
private const val TURN_LIMIT_DEGREES = 60.0
private const val STRAIGHT_LIMIT_DEGREES = 25.0
private const val MIN_CORNER_DEGREES = 8.0
private const val SIMPLIFICATION_METERS = 5.0
private const val MIN_POINT_SPACING_METERS = 3.0
private const val MAX_CURVE_SPAN_METERS = 120.0
private const val MERGE_GAP_METERS = 45.0
private const val PASS_MARGIN_METERS = 10.0
private const val MAX_ARRIVAL_ACCURACY_METERS = 10f
private const val SECOND_MANEUVER_MAX_GAP_METERS = 100.0
