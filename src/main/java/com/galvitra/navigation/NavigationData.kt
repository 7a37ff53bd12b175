/*
 * One immutable snapshot of navigation: track, location, progress, off-track state, guidance,
 * arrival, speed limit and track error, with defaults meaning nothing is known yet.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.Track
import com.galvitra.location.LocationState

data class NavigationData(
    val track: Track? = null,
    val trackId: String? = null,
    val location: LocationState = LocationState(),
    val progress: TrackProgress? = null,
    val offTrack: OffTrackState = OffTrackState(),
    val guidance: TrackGuidance = TrackGuidance(),
    val arrival: ArrivalEstimate = ArrivalEstimate(),
    val maximumSpeedMetersPerSecond: Float? = null,
    val trackError: String? = null
)
