/*
 * Holds one immutable snapshot of what the navigation screen shows: the loaded map and track, the
 * current location, progress, off-track state, guidance and arrival estimate, map view settings,
 * loading and error text, and the session and recording state. Its defaults describe a screen that
 * is still loading, with no map or track, following the location in north-up light mode.
 */
package com.galvitra.ui.navigation

import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation
import com.galvitra.domain.model.Track
import com.galvitra.location.LocationState
import com.galvitra.navigation.ArrivalEstimate
import com.galvitra.navigation.NavigationSessionState
import com.galvitra.navigation.OffTrackState
import com.galvitra.navigation.RecordingState
import com.galvitra.navigation.TrackGuidance
import com.galvitra.navigation.TrackProgress
import com.galvitra.ui.map.TrackOverlayPosition

/**
 * Every field has a default, so NavigationUiState() gives the initial state and later states can
 * be derived with copy().
 */
data class NavigationUiState(
    val map: OfflineMap? = null,
    val track: Track? = null,
    val location: LocationState = LocationState(),
    val progress: TrackProgress? = null,
    val offTrack: OffTrackState = OffTrackState(),
    val guidance: TrackGuidance = TrackGuidance(),
    val arrival: ArrivalEstimate = ArrivalEstimate(),
    val maximumSpeedMetersPerSecond: Float? = null,
    val trackOverlayPosition: TrackOverlayPosition? = null,
    val isFollowingLocation: Boolean = true,
    val mapOrientation: MapOrientation = MapOrientation.NORTH_UP,
    val mapAppearance: MapAppearance = MapAppearance.LIGHT,
    val centerRequestId: Long = 0L,
    val userZoom: Double? = null,
    val zoomStepCount: Int = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val trackError: String? = null,
    val session: NavigationSessionState = NavigationSessionState(),
    val recording: RecordingState = RecordingState(),
    val recordingElapsedMillis: Long? = null,
) {
    /**
     * True only while the session runs without a track id; a stopped session gives false whatever
     * its trackId holds.
     */
    val isFreeRecording: Boolean
        get() = session.isRunning && session.trackId == null
}
