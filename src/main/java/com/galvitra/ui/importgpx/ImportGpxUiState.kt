package com.galvitra.ui.importgpx

import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.navigation.NavigationSessionState
import com.galvitra.navigation.RecordingState

/** UI state of the GPX import screen: the saved-track catalogue plus session and list settings. */
data class ImportGpxUiState(
    /** Complete saved catalogue. */
    val tracks: List<SavedTrack> = emptyList(),
    /** Id of the currently selected track; `null` when none is selected. */
    val selectedTrackId: String? = null,
    val loading: Boolean = true,
    val working: Boolean = false,
    val catalogLoaded: Boolean = false,
    /** Error message to show in place of the list; `null` when there is none. */
    val error: String? = null,
    val session: NavigationSessionState = NavigationSessionState(),
    val recording: RecordingState = RecordingState(),
    /** Whether GPX recording is switched on. */
    val recordGpx: Boolean = false,
    val query: String = "",
    val favoritesOnly: Boolean = false,
    val sortOrder: TrackSortOrder = TrackSortOrder.RECENT,
    /** Tracks shown in the list; defaults to [tracks]. */
    val visibleTracks: List<SavedTrack> = tracks,
)
