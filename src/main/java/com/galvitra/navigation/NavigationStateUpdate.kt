package com.galvitra.navigation

import com.galvitra.location.LocationState
import com.galvitra.location.LocationStatus

import kotlin.Triple
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun NavigationController.updateNavigationState(
    triple: Triple<LocationState, NavigationController.Prepared?, NavigationSessionState>,
    previousPrepared: Ref.ObjectRef<NavigationController.Prepared?>,
) {
    val (location, track, session) = triple
    val currentTime = elapsedMillis()
    val point = location.point
    // Fix time in milliseconds on the elapsed clock; without a fix, the current time is used.
    val pointTime = point?.elapsedRealtimeNanos?.div(1_000_000L) ?: currentTime
    // A fix is fresh only if active and 0 to 10,000 ms old; e.g. a fix at 5,000 with now at 14,000
    // is 9,000 ms old.
    val uptime = location.status == LocationStatus.ACTIVE &&
        point != null &&
        pointTime >= 0L &&
        pointTime <= currentTime &&
        currentTime - pointTime <= 10_000L
    val progress = withContext(Dispatchers.Default) { calculateTrackProgress(track, point, uptime) }
    // Identity check: any new Prepared instance clears the deviation history, even for the same
    // track.
    if (track !== previousPrepared.element) {
        monitor.reset()
        previousPrepared.element = track
    }
    // Deviation updates for any active fix, fresh or stale; otherwise its state is cleared.
    val deviation = if (track != null && point != null && location.status == LocationStatus.ACTIVE) {
        monitor.update(progress?.distanceFromTrackMeters, point.accuracyMeters, pointTime, currentTime)
    } else {
        monitor.reset()
    }
    val guidance = if (uptime) {
        track?.guidance?.update(progress, point, deviation) ?: TrackGuidance()
    } else {
        TrackGuidance()
    }
    val arrival = when {
        track != null && session.status == SessionStatus.ACTIVE -> if (uptime) {
            track.arrival.update(progress, point, deviation, guidance, currentTime, wallMillis())
        } else {
            track.arrival.unavailable(ArrivalStatus.WAITING_FOR_GPS, currentTime)
        }
        else -> {
            track?.arrival?.reset()
            ArrivalEstimate()
        }
    }
    // Without a track the free tracker is used, and stale fixes are passed as null.
    val maximumSpeed = if (session.status == SessionStatus.ACTIVE) {
        (track?.maximumSpeed ?: freeMaximum).update(if (uptime) point else null, currentTime)
    } else {
        track?.maximumSpeed?.reset()
        freeMaximum.reset()
        null
    }
    mutableData.update { current ->
        current.copy(
            track = track?.track,
            trackId = track?.id,
            location = location,
            progress = progress,
            deviation = deviation,
            guidance = guidance,
            arrival = arrival,
            maximumSpeedMetersPerSecond = maximumSpeed,
        )
    }
    // The delay ends 1 ms past the 10,000 ms limit; e.g. fix at 5,000, now 6,000 waits 9,001 ms.
    if (point != null && location.status == LocationStatus.ACTIVE) {
        // Wait until the fix is older than its maximum age, then mark the location as expired.
        delay((pointTime + 10_000L + 1L) - elapsedMillis())
        track?.calculator?.invalidate()
        val waitingArrival = if (session.status == SessionStatus.ACTIVE) {
            track?.arrival?.unavailable(ArrivalStatus.WAITING_FOR_GPS, elapsedMillis()) ?: ArrivalEstimate()
        } else {
            ArrivalEstimate()
        }
        // Progress is kept but marked unavailable, with its derived figures cleared.
        mutableData.update { current ->
            current.copy(
                location = LocationState(LocationStatus.UNAVAILABLE, precise = location.precise),
                progress = progress?.copy(
                    status = TrackMatchStatus.UNAVAILABLE,
                    recentTrackPercent = null,
                    averageTrackPercent = null,
                    cumulativeTraceMeters = null,
                    scheduleTargetMeters = null,
                    travelDirection = TrackTravelDirection.UNKNOWN,
                ),
                deviation = monitor.reset(),
                guidance = TrackGuidance(),
                arrival = waitingArrival,
            )
        }
    }
}
