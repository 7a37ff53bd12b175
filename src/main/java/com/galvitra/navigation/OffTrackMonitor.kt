/*
 * Turns a stream of location fixes into an on-track, checking or off-track status with hysteresis.
 * Each update checks the fix and skips repeated or older timestamps. OFF_TRACK is reported only
 * after three fixes spanning five seconds beyond the exit tolerance, and it then holds until the
 * distance drops to the return distance. Invalid input resets to UNAVAILABLE, and a gap of over
 * ten seconds restarts confirmation.
 */
package com.galvitra.navigation

import kotlin.math.max

internal const val MAX_OFF_TRACK_FIX_AGE_MILLIS = 10_000L

private const val BASE_RETURN_DISTANCE_METERS = 25.0

private const val CONFIRMATION_MILLIS = 5_000L

private const val MAX_FIX_GAP_MILLIS = 10_000L

private const val MIN_CONFIRMATION_FIXES = 3

internal class OffTrackMonitor {
    private var state: OffTrackState = OffTrackState()
    private var candidateStartMillis: Long? = null
    private var candidateFixes = 0
    private var lastFixMillis: Long? = null

    fun reset(): OffTrackState {
        state = OffTrackState()
        lastFixMillis = null
        clearCandidate()
        return state
    }

    fun update(
        distanceMeters: Double?,
        accuracyMeters: Float?,
        fixMillis: Long,
        nowMillis: Long
    ): OffTrackState {
        if (
            distanceMeters == null ||
            !distanceMeters.isFinite() ||
            distanceMeters < 0 ||
            accuracyMeters?.isFinite() != true ||
            accuracyMeters !in 0f..MAX_TRACK_ACCURACY_METERS ||
            fixMillis < 0 ||
            fixMillis > nowMillis ||
            nowMillis - fixMillis > MAX_OFF_TRACK_FIX_AGE_MILLIS
        ) {
            // An unusable fix reports UNAVAILABLE and forgets the last fix time and any pending
            // candidate.
            return reset()
        }
        lastFixMillis?.let { previousFixMillis ->
            if (fixMillis <= previousFixMillis) return state
            // After a long gap, confirmation starts over, but this fix is still evaluated against
            // the fresh state.
            if (fixMillis - previousFixMillis > MAX_FIX_GAP_MILLIS) reset()
        }
        lastFixMillis = fixMillis
        // Leaving the track uses the tolerance; coming back requires the tighter return distance.
        val exitDistance = trackToleranceMeters(accuracyMeters)
        // For example, an accuracy of 20 m gives max(25, 30) = 30 m.
        val returnDistance = max(BASE_RETURN_DISTANCE_METERS, accuracyMeters * 1.5)
        val nextStatus = when {
            state.status == OffTrackStatus.OFF_TRACK && distanceMeters > returnDistance -> OffTrackStatus.OFF_TRACK
            distanceMeters <= exitDistance -> {
                clearCandidate()
                OffTrackStatus.ON_TRACK
            }
            else -> {
                val startMillis = candidateStartMillis ?: fixMillis.also { candidateStartMillis = it }
                candidateFixes += 1
                // Fixes at 0, 2 and 5 seconds confirm OFF_TRACK on the third; fixes at 0, 1 and 2
                // seconds stay CHECKING.
                if (candidateFixes >= MIN_CONFIRMATION_FIXES && fixMillis - startMillis >= CONFIRMATION_MILLIS) {
                    OffTrackStatus.OFF_TRACK
                } else {
                    OffTrackStatus.CHECKING
                }
            }
        }
        state = OffTrackState(nextStatus, distanceMeters)
        return state
    }

    private fun clearCandidate() {
        candidateStartMillis = null
        candidateFixes = 0
    }
}
