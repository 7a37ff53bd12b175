/*
 * Describes a navigation session's status, track, title, error and recording, with the activity
 * mode derived from the track id unless one is passed.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.ActivityMode

data class NavigationSessionState(
    val status: SessionStatus = SessionStatus.RESTORING,
    val trackId: String? = null,
    val title: String? = null,
    val error: String? = null,
    val recordingId: String? = null,
    val mode: ActivityMode = ActivityMode.forTrack(trackId)
) {
    /**
     * STARTING counts as running as well as ACTIVE, so a session still being set up also reports
     * true.
     */
    val isRunning: Boolean
        get() = status == SessionStatus.ACTIVE || status == SessionStatus.STARTING
}
