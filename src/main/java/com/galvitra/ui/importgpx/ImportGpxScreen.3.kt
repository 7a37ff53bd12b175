package com.galvitra.ui.importgpx

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack

fun onRenameDone(renamingId: MutableState<String?>) {
    renamingId.value = null
}

fun cancelDeletion(deletionId: MutableState<String?>) {
    deletionId.value = null
}

@Composable
fun DeleteMessage(deleting: SavedTrack, state: State<ImportGpxUiState>) {
    Text(
        stringResource(
            if (deleting.id == state.value.selectedTrackId) {
                R.string.delete_selected_track_message
            } else {
                R.string.delete_track_message
            },
            deleting.title,
        ),
    )
}

@Composable
fun DeleteButton(
    enabled: Boolean,
    deleting: SavedTrack,
    viewModel: ImportGpxViewModel,
    deletionId: MutableState<String?>,
    state: State<ImportGpxUiState>,
) {
    val colors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colorScheme.error,
    )
    // The track of a running navigation session can't be deleted
    val confirmEnabled = enabled && (
        !state.value.session.isRunning ||
            deleting.id != state.value.session.trackId
        )
    TextButton(
        onClick = { deleteTrack(viewModel, deleting, deletionId) },
        enabled = confirmEnabled,
        colors = colors,
    ) { Text(stringResource(R.string.action_delete)) }
}

@Composable
fun CancelDeleteButton(deletionId: MutableState<String?>) {
    TextButton(onClick = { cancelDelete(deletionId) }) {
        Text(stringResource(R.string.action_cancel))
    }
}

/**
 * The delete request goes out before the dialog state is cleared, and the dialog closes at once
 * without waiting for the deletion's outcome.
 */
fun deleteTrack(viewModel: ImportGpxViewModel, deleting: SavedTrack, deletionId: MutableState<String?>) {
    viewModel.delete(deleting.id)
    deletionId.value = null
}

fun cancelDelete(deletionId: MutableState<String?>) {
    deletionId.value = null
}

/**
 * The view model's error is cleared along with the rename state, so the error does not outlive the
 * closed editor.
 */
fun clearRenaming(viewModel: ImportGpxViewModel, renamingId: MutableState<String?>) {
    renamingId.value = null
    viewModel.clearError()
}

/**
 * The editor stays open until the view model invokes this callback; renamingId is cleared only
 * from there, not as soon as the rename is requested.
 */
fun renameTrack(viewModel: ImportGpxViewModel, renaming: SavedTrack, renamingId: MutableState<String?>, name: String) {
    viewModel.rename(renaming.id, name) { onRenameDone(renamingId) }
}

@Composable
fun StopConfirmButton(confirmingStop: MutableState<Boolean>, viewModel: ImportGpxViewModel) {
    TextButton(onClick = { confirmStop(viewModel, confirmingStop) }) {
        Text(stringResource(R.string.action_confirm_stop_navigation))
    }
}

@Composable
fun DismissStopButton(confirmingStop: MutableState<Boolean>) {
    TextButton(onClick = { dismissStop(confirmingStop) }) {
        Text(stringResource(R.string.action_continue_navigation))
    }
}

/**
 * The confirmation is hidden before navigation is stopped, so the dialog is gone whatever
 * stopNavigation then does.
 */
fun confirmStop(viewModel: ImportGpxViewModel, confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
    viewModel.stopNavigation()
}

fun dismissStop(confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
}

fun hideStopConfirm(confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
}

fun hideChangelog(showingChangelog: MutableState<Boolean>) {
    showingChangelog.value = false
}

/**
 * Starts a session with no track and recording forced on, leaving cockpit to startNavigation's
 * default. The recording name is read once, at click time, so later edits don't reach this
 * session.
 */
fun onNavigateClick(
    recordingName: MutableState<String>,
    viewModel: ImportGpxViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: State<ImportGpxUiState>,
    context: Context,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<String?>,
    detailId: MutableState<String?>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean?>,
    awaitingPermission: MutableState<Boolean>,
) {
    startNavigation(
        viewModel = viewModel,
        permissionLauncher = permissionLauncher,
        state = state,
        context = context,
        onOpenCockpit = onOpenCockpit,
        onOpenNavigation = onOpenNavigation,
        page = page,
        detailId = detailId,
        pendingTrackId = pendingTrackId,
        pendingRecording = pendingRecording,
        pendingRecordingName = pendingRecordingName,
        pendingCockpit = pendingCockpit,
        awaitingPermission = awaitingPermission,
        trackId = null,
        alwaysRecord = true,
        recordingName = recordingName.value,
    )
}

/**
 * Same as onNavigateClick, except that the session opens in the cockpit.
 */
fun onRecordNavigationClick(
    recordingName: MutableState<String>,
    viewModel: ImportGpxViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: State<ImportGpxUiState>,
    context: Context,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<String?>,
    detailId: MutableState<String?>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean?>,
    awaitingPermission: MutableState<Boolean>,
) {
    startNavigation(
        viewModel = viewModel,
        permissionLauncher = permissionLauncher,
        state = state,
        context = context,
        onOpenCockpit = onOpenCockpit,
        onOpenNavigation = onOpenNavigation,
        page = page,
        detailId = detailId,
        pendingTrackId = pendingTrackId,
        pendingRecording = pendingRecording,
        pendingRecordingName = pendingRecordingName,
        pendingCockpit = pendingCockpit,
        awaitingPermission = awaitingPermission,
        trackId = null,
        alwaysRecord = true,
        recordingName = recordingName.value,
        cockpit = true,
    )
}

fun onRecordingNameInput(
    recordingName: MutableState<String>,
    value: String,
) {
    recordingName.value = value
}

fun onRecordingNameChanged(recordingName: MutableState<String>, value: String) {
    recordingName.value = value
}

/**
 * This does nothing while no track detail is open, that is, while detailId is null.
 */
fun onFavoriteToggled(detailId: MutableState<String?>, viewModel: ImportGpxViewModel, favorite: Boolean) {
    detailId.value?.let { viewModel.setFavorite(it, favorite) }
}
