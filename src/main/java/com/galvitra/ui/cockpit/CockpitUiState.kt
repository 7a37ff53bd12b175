/*
 * Bundles the cockpit screen's session, recording and location state with an elapsed recording
 * time that is null while nothing is timed.
 */
package com.galvitra.ui.cockpit

import com.galvitra.location.LocationState
import com.galvitra.navigation.NavigationSessionState
import com.galvitra.navigation.RecordingState

internal data class CockpitUiState(
    val session: NavigationSessionState = NavigationSessionState(),
    val recording: RecordingState = RecordingState(),
    val location: LocationState = LocationState(),
    val elapsedMillis: Long? = null,
)
