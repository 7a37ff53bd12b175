/*
 * Matches each location fix to one of the candidate projections onto a track and reports a status,
 * the chosen projection, a travel direction and a generation counter. update drops stale or
 * inaccurate fixes, keeps only candidates reachable from the last accepted projection when
 * possible, scores them and reports AMBIGUOUS when a distinct branch scores within one point of
 * the best. After any break in continuity, a projection must hold steady over several fixes and a
 * minimum time before it is accepted again. That acceptance increments the generation and clears
 * the direction. All state persists between calls, and invalidate forces the next match to be
 * confirmed again.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class TrackPositionMatcher {

    /**
     * Candidate awaiting confirmation: firstNanos is when the consistent run began and count is
     * how many fixes in a row agreed with it.
     */
    private data class Pending(
        val projection: TrackProjection,
        val location: LocationPoint,
        val firstNanos: Long,
        val count: Int
    )

    /**
     * Last matched projection and its fix, used as the anchor for continuity filtering and
     * scoring.
     */
    private data class Accepted(
        val projection: TrackProjection,
        val location: LocationPoint
    )

    private val movement = MovementBearingEstimator()
    private var accepted: Accepted? = null
    private var pending: Pending? = null
    /**
     * Incremented only when a match is confirmed after a break, so callers can tell that a new
     * match sequence has started.
     */
    private var generation: Long = 0
    private var needsConfirmation = false
    private var direction = TrackTravelDirection.UNKNOWN
    /**
     * Along-track distance where direction was last decided; direction changes only after moving
     * max(20, 2 × accuracy) metres from here.
     */
    private var directionAnchor: Double? = null
    private var lastNanos: Long? = null

    /**
     * Keeps accepted but forces reconfirmation if one exists, and drops pending progress and
     * bearing history. It sets UNAVAILABLE as the last result without returning it.
     */
    fun invalidate() {
        needsConfirmation = needsConfirmation || accepted != null
        pending = null
        movement.reset()
        lastResult = TrackMatch(TrackMatchStatus.UNAVAILABLE, generation = generation)
    }

    /**
     * Returned unchanged for fixes whose timestamps are not newer than the last one.
     */
    private var lastResult = TrackMatch(TrackMatchStatus.UNAVAILABLE)

    fun update(candidates: List<TrackProjection>, location: LocationPoint): TrackMatch {
        val currentNanos = location.elapsedRealtimeNanos
        // A timestamp equal to or older than the last one repeats the previous result without
        // touching any state. Fixes without a timestamp always pass and keep the last timestamp.
        if (currentNanos != null && lastNanos?.let { currentNanos <= it } == true) return lastResult
        lastNanos = currentNanos ?: lastNanos

        // A NaN, negative or too-large accuracy makes the fix unusable, so the matcher reports
        // UNAVAILABLE.
        val accuracy = location.accuracyMeters
            ?.takeIf { it.isFinite() && it in 0f..MAX_TRACK_ACCURACY_METERS }
            ?.toDouble()
        if (accuracy == null) {
            invalidate()
            return lastResult
        }
        // Runs before the candidate check so the bearing estimator sees every fix with usable
        // accuracy.
        val motionBearing = movement.update(location)
        if (candidates.isEmpty()) {
            invalidate()
            return result(TrackMatchStatus.OFF_TRACK)
        }

        val previous = accepted
        val previousNanos = previous?.location?.elapsedRealtimeNanos
        // Long.MAX_VALUE makes canContinue false whenever confirmation is pending or a timestamp
        // is missing.
        val dt = if (
            !needsConfirmation && previous != null && currentNanos != null && previousNanos != null
        ) currentNanos - previousNanos else Long.MAX_VALUE
        // For example, fixes 3 s apart can continue, but a 16 s gap breaks continuity.
        val canContinue = dt in 1L..CONTINUITY_TIMEOUT_NANOS
        val allowedTravel = previous?.let { travelBound(it.location, location) } ?: 0.0
        val bestCandidateDistance = candidates.minOf { it.distanceFromTrack }
        // Candidates reachable from the last accepted position on the same segment.
        val continuity = if (canContinue) {
            candidates.filter { candidate ->
                val anchor = checkNotNull(previous)
                candidate.segmentIndex == anchor.projection.segmentIndex &&
                    abs(candidate.distanceAlongTrack - anchor.projection.distanceAlongTrack) <= allowedTravel &&
                    candidate.distanceFromTrack <= bestCandidateDistance + max(10.0, accuracy * 1.5)
            }.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // Having an accepted match that no candidate can continue means the next match must be
        // confirmed.
        if (previous != null && continuity == null) needsConfirmation = true

        val pool = continuity ?: candidates
        val scoredPool = pool.map { candidate ->
            candidate to scoreCandidate(
                candidate,
                previous,
                allowedTravel,
                continuity != null,
                motionBearing,
                accuracy
            )
        }
        // Never empty, because continuity is non-empty when used and candidates were checked
        // above.
        val best = scoredPool.minBy { it.second }
        val bestScore = best.second

        // A clearly separate branch that scores almost as well makes the match ambiguous.
        val rivalCandidate = scoredPool
            .filter {
                it.first.segmentIndex != best.first.segmentIndex ||
                    abs(it.first.distanceAlongTrack - best.first.distanceAlongTrack) > DISTINCT_BRANCH_METERS
            }
            .minByOrNull { it.second }
        val rivalScore = rivalCandidate?.second
        // Within one score point of each other, neither branch is trusted, and the confirmation
        // run restarts.
        if (rivalScore != null && rivalScore - bestScore < 1.0) {
            pending = null
            needsConfirmation = true
            return result(TrackMatchStatus.AMBIGUOUS)
        }

        if (needsConfirmation) {
            val old = pending
            // Continues the run only if the earlier pending fix is recent, on the same segment and
            // within a plausible travel distance.
            val canConfirm = old != null && currentNanos != null &&
                old.location.elapsedRealtimeNanos?.let { currentNanos - it in 1L..CONTINUITY_TIMEOUT_NANOS } == true &&
                old.projection.segmentIndex == best.first.segmentIndex &&
                abs(old.projection.distanceAlongTrack - best.first.distanceAlongTrack) <=
                    travelBound(old.location, location)
            // Any inconsistent fix restarts the count at 1. For example, consistent fixes at 0, 1
            // and 2.1 s reach count 3 and 2.1 s elapsed, so the third one is accepted.
            pending = Pending(
                best.first,
                location,
                if (canConfirm) checkNotNull(old).firstNanos else currentNanos ?: 0L,
                if (canConfirm) checkNotNull(old).count + 1 else 1
            )
            val next = pending
            if (
                next == null ||
                currentNanos == null ||
                next.count < CONFIRMATION_FIXES ||
                currentNanos - next.firstNanos < CONFIRMATION_NANOS
            ) return result(TrackMatchStatus.SEARCHING)
            generation += 1
            direction = TrackTravelDirection.UNKNOWN
            directionAnchor = null
        }

        needsConfirmation = false
        pending = null
        // Fixes without a timestamp can still be reported as matched, but they never become the
        // accepted anchor or move the direction.
        if (currentNanos != null) {
            val anchor = directionAnchor
            if (anchor == null) {
                directionAnchor = best.first.distanceAlongTrack
                val branch = best.first.bearing
                if (motionBearing != null && branch != null) {
                    // Within 45° of the branch bearing means forward, beyond 135° means backward,
                    // and anything between leaves direction unknown.
                    val difference = abs(bearingDifference(branch, motionBearing))
                    direction = when {
                        difference < 45.0 -> TrackTravelDirection.FORWARD
                        difference > 135.0 -> TrackTravelDirection.BACKWARD
                        else -> TrackTravelDirection.UNKNOWN
                    }
                }
            } else {
                val delta = best.first.distanceAlongTrack - anchor
                if (abs(delta) >= max(20.0, accuracy * 2.0)) {
                    direction = if (delta > 0) TrackTravelDirection.FORWARD else TrackTravelDirection.BACKWARD
                    directionAnchor = best.first.distanceAlongTrack
                }
            }
            accepted = Accepted(best.first, location)
        }
        lastResult = TrackMatch(TrackMatchStatus.MATCHED, best.first, direction, generation)
        return lastResult
    }

    private fun scoreCandidate(
        candidate: TrackProjection,
        previous: Accepted?,
        allowedTravel: Double,
        continuity: Boolean,
        motionBearing: Double?,
        horizontalAccuracyMeters: Double
    ): Double {
        // Lower is better. For example, 10 m off the track with 4 m accuracy gives 10 / 5 = 2.
        var score = candidate.distanceFromTrack / max(5.0, horizontalAccuracyMeters)
        if (continuity) {
            val anchor = checkNotNull(previous)
            score += abs(candidate.distanceAlongTrack - anchor.projection.distanceAlongTrack) /
                max(15.0, allowedTravel / 2.0)
        }
        val branch = candidate.bearing
        if (motionBearing != null && branch != null) {
            var difference = abs(bearingDifference(branch, motionBearing))
            // Folds the difference so that heading the opposite way counts as aligned, for example
            // 170° becomes 10°.
            if (continuity || direction == TrackTravelDirection.BACKWARD) {
                difference = min(difference, 180.0 - difference)
            }
            score += difference / 45.0
        }
        return score
    }

    private fun result(status: TrackMatchStatus): TrackMatch {
        lastResult = TrackMatch(status, generation = generation)
        return lastResult
    }

    // Largest plausible along-track movement between two fixes.
    private fun travelBound(previous: LocationPoint, current: LocationPoint): Double {
        // A missing timestamp counts as zero, and a negative interval is clamped to zero below.
        val seconds = ((current.elapsedRealtimeNanos ?: 0L) - (previous.elapsedRealtimeNanos ?: 0L)) / 1_000_000_000.0
        val accuracy = ((current.accuracyMeters ?: 0f) + (previous.accuracyMeters ?: 0f)).toDouble()
            .coerceIn(10.0, 60.0)
        val movedMeters = distanceMeters(
            previous.latitude,
            previous.longitude,
            current.latitude,
            current.longitude
        )
        val speed = current.speedMetersPerSecond
            ?.takeIf { it.isFinite() && it in 0f..90f }
            ?.toDouble()
            ?: 0.0
        // For 2 s, summed accuracy 10, 30 m moved and 10 m/s, the cap is 190 and the estimate is
        // max(25, 70, 40) = 70, so the bound is 70 m.
        return min(
            seconds.coerceAtLeast(0.0) * 90.0 + accuracy,
            max(25.0, max(movedMeters * 2.0 + accuracy, speed * seconds * 1.5 + accuracy))
        )
    }
}

/**
 * Longest gap between fixes that still allows continuity or an unbroken confirmation run.
 */
private const val CONTINUITY_TIMEOUT_NANOS = 15_000_000_000L

/**
 * Minimum time a confirmation run must span.
 */
private const val CONFIRMATION_NANOS = 2_000_000_000L

private const val CONFIRMATION_FIXES = 3

/**
 * Candidates farther apart along the track than this, or on another segment, count as rival
 * branches.
 */
private const val DISTINCT_BRANCH_METERS = 40.0
