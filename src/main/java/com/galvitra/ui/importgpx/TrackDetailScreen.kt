package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack
import com.galvitra.navigation.SessionStatus

@Composable
fun TrackDetailScreen(
    saved: SavedTrack?, detail: TrackDetailUiState, state: ImportGpxUiState, awaitingPermission: Boolean,
    onBack: () -> Unit, onStart: () -> Unit, onToggleRecording: () -> Unit,
    onOpenNavigation: () -> Unit, onExport: () -> Unit, onDelete: () -> Unit,
    onRetry: () -> Unit, onPreviewError: (String) -> Unit,
    onRename: () -> Unit, onFavorite: (Boolean) -> Unit,
) {
    // The overflow menu state is reset whenever a different track is shown.
    var menuExpanded by rememberSaveable(saved?.id) { mutableStateOf(false) }
    val available = state.catalogLoaded && !state.loading && !state.working && !awaitingPermission
    // The saved != null check stops a missing track from matching a session whose trackId is also
    // null.
    val sessionForTrack = state.session.isRunning && state.session.trackId == saved?.id && saved != null
    // Starting needs a loaded, error-free summary for a track without a problem, an idle session
    // and no pending recording.
    val canStart = available && saved != null && saved.problem == null && detail.summary != null && !detail.loading &&
        detail.error == null && state.session.status == SessionStatus.IDLE && state.recording.id == null
    // Order matters: the first matching case wins, so a session running for another track hides
    // the interrupted and pending-recording messages. Null means nothing blocks.
    val actionBlockedMessage = when {
        state.session.isRunning && !sessionForTrack -> R.string.detail_session_blocked
        state.session.status == SessionStatus.INTERRUPTED -> R.string.detail_interrupted_blocked
        state.recording.id != null && !sessionForTrack -> R.string.detail_pending_blocked
        else -> null
    }
    // Action bar and body are passed as slots so the layout decides where they go.
    val actionBar = @Composable {
        Surface(shadowElevation = 4.dp) {
            ActionSurfaceContent(sessionForTrack, state, onToggleRecording, canStart, actionBlockedMessage,
                onOpenNavigation, onStart, available, awaitingPermission)
        }
    }
    val body = @Composable { TrackDetailBody(saved, detail, onRetry, available, onPreviewError) }

    // The layout is chosen from the available width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        DetailLayoutContent(onBack, actionBar, saved, available, onFavorite, menuExpanded, onMenuToggle = { menuExpanded = !menuExpanded },
            onMenuDismiss = { menuExpanded = false }, state, onRename, onExport, onDelete, body)
    }

}
