/*
 * Holds a navigation session's track, title, optional recording and mode, derived from trackId by
 * default.
 */
package com.galvitra.data.navigation

import com.galvitra.domain.model.ActivityMode

data class SavedNavigationSession(
    val trackId: String?,
    val title: String,
    val recordingId: String? = null,
    val mode: ActivityMode = ActivityMode.forTrack(trackId),
)
