package com.galvitra.ui.importgpx

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import com.galvitra.domain.model.ActivityMode
import com.galvitra.navigation.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readUiState(uiState: State<ImportGpxUiState>): ImportGpxUiState = uiState.value

private fun readDetailState(detailState: State<TrackDetailUiState?>): TrackDetailUiState? = detailState.value

@Composable
private fun createPageState(): MutableState<HomePage> = remember { mutableStateOf(HomePage.HOME) }

private fun readPage(pageState: MutableState<HomePage>): HomePage = pageState.value

private fun writePage(pageState: MutableState<HomePage>, page: HomePage) {
    pageState.value = page
}

@Composable
private fun createDetailIdState(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readDetailId(detailIdState: MutableState<String?>): String? = detailIdState.value

private fun writeDetailId(detailIdState: MutableState<String?>, detailId: String?) {
    detailIdState.value = detailId
}

@Composable
private fun createShowingChangelogState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readShowingChangelog(showingChangelogState: MutableState<Boolean>): Boolean = showingChangelogState.value

private fun writeShowingChangelog(showingChangelogState: MutableState<Boolean>, showing: Boolean) {
    showingChangelogState.value = showing
}

@Composable
private fun createConfirmingStopState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readConfirmingStop(confirmingStopState: MutableState<Boolean>): Boolean = confirmingStopState.value

private fun writeConfirmingStop(confirmingStopState: MutableState<Boolean>, confirming: Boolean) {
    confirmingStopState.value = confirming
}

@Composable
private fun createDeletionIdState(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readDeletionId(deletionIdState: MutableState<String?>): String? = deletionIdState.value

private fun writeDeletionId(deletionIdState: MutableState<String?>, deletionId: String?) {
    deletionIdState.value = deletionId
}

@Composable
private fun createRenamingIdState(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readRenamingId(renamingIdState: MutableState<String?>): String? = renamingIdState.value

private fun writeRenamingId(renamingIdState: MutableState<String?>, renamingId: String?) {
    renamingIdState.value = renamingId
}

private fun resetCatalogScroll(catalogScope: CoroutineScope, catalogScroll: LazyListState) {
    // scrollToItem suspends, so it runs in the given scope and this call returns before the scroll
    // is done.
    catalogScope.launch { catalogScroll.scrollToItem(0) }
}

@Composable
private fun createPendingTrackIdState(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readPendingTrackId(pendingTrackIdState: MutableState<String?>): String? = pendingTrackIdState.value

private fun writePendingTrackId(pendingTrackIdState: MutableState<String?>, pendingTrackId: String?) {
    pendingTrackIdState.value = pendingTrackId
}

@Composable
private fun createAwaitingPermissionState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readAwaitingPermission(awaitingPermissionState: MutableState<Boolean>): Boolean = awaitingPermissionState.value

private fun writeAwaitingPermission(awaitingPermissionState: MutableState<Boolean>, awaiting: Boolean) {
    awaitingPermissionState.value = awaiting
}

@Composable
private fun createPendingRecordingState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readPendingRecording(pendingRecordingState: MutableState<Boolean>): Boolean = pendingRecordingState.value

private fun writePendingRecording(pendingRecordingState: MutableState<Boolean>, pending: Boolean) {
    pendingRecordingState.value = pending
}

@Composable
private fun createPendingRecordingNameState(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readPendingRecordingName(pendingRecordingNameState: MutableState<String?>): String? = pendingRecordingNameState.value

private fun writePendingRecordingName(pendingRecordingNameState: MutableState<String?>, name: String?) {
    pendingRecordingNameState.value = name
}

@Composable
private fun createPendingCockpitState(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readPendingCockpit(pendingCockpitState: MutableState<Boolean>): Boolean = pendingCockpitState.value

private fun writePendingCockpit(pendingCockpitState: MutableState<Boolean>, pending: Boolean) {
    pendingCockpitState.value = pending
}

@Composable
private fun createRecordingNameState(): MutableState<String> = remember { mutableStateOf("") }

private fun readRecordingName(recordingNameState: MutableState<String>): String = recordingNameState.value

private fun writeRecordingName(recordingNameState: MutableState<String>, name: String) {
    recordingNameState.value = name
}

private fun openActivity(
    viewModel: ImportGpxViewModel,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    pageState: MutableState<HomePage>,
    detailIdState: MutableState<String?>,
    cockpit: Boolean,
) {
    // Page and detail selection are reset before leaving, so coming back shows the home page
    // rather than a stale detail.
    writePage(pageState, HomePage.HOME)
    writeDetailId(detailIdState, null)
    viewModel.closeDetails()
    if (cockpit) onOpenCockpit() else onOpenNavigation()
}

private fun openMap(
    viewModel: ImportGpxViewModel,
    uiState: State<ImportGpxUiState>,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    pageState: MutableState<HomePage>,
    detailIdState: MutableState<String?>,
) {
    // While a cockpit session is in any status other than IDLE, the map is not opened and a
    // conflict is reported instead.
    if (readUiState(uiState).session.mode == ActivityMode.COCKPIT && readUiState(uiState).session.status != SessionStatus.IDLE) {
        viewModel.reportActivityConflict()
    } else {
        openActivity(viewModel, onOpenCockpit, onOpenNavigation, pageState, detailIdState, cockpit = false)
    }
}

// Clears the pending request and, if it is still wanted and the screen is started, starts it
// once the needed location permissions are granted.
private fun onPermissionResult(
    lifecycle: Lifecycle,
    viewModel: ImportGpxViewModel,
    context: Context,
    pendingTrackIdState: MutableState<String?>,
    pendingRecordingState: MutableState<Boolean>,
    pendingRecordingNameState: MutableState<String?>,
    awaitingPermissionState: MutableState<Boolean>,
    pendingCockpitState: MutableState<Boolean>,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    pageState: MutableState<HomePage>,
    detailIdState: MutableState<String?>,
    grants: Map<String, Boolean>,
) {
    // All pending values are read before any is cleared, because the clearing below would
    // otherwise lose the request this result belongs to.
    val id = readPendingTrackId(pendingTrackIdState)
    val shouldRecord = readPendingRecording(pendingRecordingState)
    val requestedName = readPendingRecordingName(pendingRecordingNameState)
    val requested = readAwaitingPermission(awaitingPermissionState)
    val cockpit = readPendingCockpit(pendingCockpitState)
    // The request is cleared whatever the outcome, so a later or repeated permission result finds
    // nothing pending and starts nothing.
    writeAwaitingPermission(awaitingPermissionState, false)
    writePendingTrackId(pendingTrackIdState, null)
    writePendingRecording(pendingRecordingState, false)
    writePendingRecordingName(pendingRecordingNameState, null)
    writePendingCockpit(pendingCockpitState, false)
    // When requested is false, no request was waiting and the grants are ignored. When the screen
    // is below STARTED, the activity is not opened, and the request is still dropped.
    if (requested && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // Fine location is checked only when recording was asked for. Plain navigation only needs
        // what viewModel.hasLocationPermission() accepts.
        val canRecord = !shouldRecord ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (viewModel.hasLocationPermission() && canRecord) {
            // A pending cockpit request overrides the mode derived from the track id.
            val mode = if (cockpit) ActivityMode.COCKPIT else ActivityMode.forTrack(id)
            // The screen only switches when the view model reports that the session actually
            // started.
            if (viewModel.startNavigation(id, shouldRecord, requestedName, mode)) {
                openActivity(viewModel, onOpenCockpit, onOpenNavigation, pageState, detailIdState, cockpit)
            }
        } else {
            // Whether recording was requested is passed along, so the denial can be reported for
            // that case.
            viewModel.reportPermissionDenied(shouldRecord)
        }
    }
}
