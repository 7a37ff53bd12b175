package com.galvitra.ui.importgpx

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.components.GpxExportViewModel
import kotlinx.coroutines.CoroutineScope

// Starts the activity right away when all permissions are granted; otherwise keeps the
// request pending and asks for the missing permissions first.
private fun startNavigation(
    viewModel: ImportGpxViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: State<ImportGpxUiState>,
    context: Context,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<HomePage>,
    detailId: MutableState<String?>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean>,
    awaitingPermission: MutableState<Boolean>,
    trackId: String?,
    record: Boolean = false,
    recordingName: String? = null,
    cockpit: Boolean = false,
) {
    // Cockpit mode always wins. Otherwise the mode is derived from the track id, which may be
    // null.
    val requestedMode = if (cockpit) ActivityMode.COCKPIT else ActivityMode.forTrack(trackId)
    val currentSession = state.value.session
    // A session that is active in a different mode blocks the start. A session in the same mode
    // passes, so an activity can be reopened, and IDLE or RESTORING never blocks.
    if (
        currentSession.status != SessionStatus.IDLE &&
        currentSession.status != SessionStatus.RESTORING &&
        currentSession.mode != requestedMode
    ) {
        viewModel.reportActivityConflict()
        return
    }
    val missing = buildList {
        // When recording, fine location is checked on its own even if the view model's check
        // passes. Fine and coarse are always requested together.
        if (!viewModel.hasLocationPermission() || record && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // The notification permission is only a runtime permission from API 33, so older devices
        // never request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    if (missing.isEmpty()) {
        // The activity opens only if the view model accepts the start.
        if (viewModel.startNavigation(trackId, record, recordingName, requestedMode)) {
            openActivity(
                viewModel, onOpenCockpit, onOpenNavigation, page, detailId, cockpit
            )
        }
    } else {
        // The whole request is stored before launching, so it outlives this call while the
        // permission dialog is open.
        pendingTrackId.value = trackId
        pendingRecording.value = record
        pendingRecordingName.value = recordingName
        pendingCockpit.value = cockpit
        awaitingPermission.value = true
        permissionLauncher.launch(missing.toTypedArray())
    }
}

private fun onImportResult(
    viewModel: ImportGpxViewModel,
    uri: Uri?,
) {
    // A null uri means the picker returned nothing, so there is nothing to import.
    if (uri != null) {
        viewModel.import(uri)
    }
}

// Drops any pending start request and leaves the current page.
private fun onBackPressed(
    awaitingPermission: MutableState<Boolean>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean>,
    page: MutableState<HomePage>,
) {
    // Every pending field is reset, so no stale start request is kept after leaving the page.
    awaitingPermission.value = false
    pendingTrackId.value = null
    pendingRecording.value = false
    pendingRecordingName.value = null
    pendingCockpit.value = false
    // Detail returns to the track list. Every other page returns home.
    page.value = if (page.value == HomePage.DETAIL) HomePage.TRACKS else HomePage.HOME
}

@Composable
private fun changelogFooter(showingChangelog: MutableState<Boolean>) = DashboardFooter { showingChangelog.value = true }

private fun showTracks(page: MutableState<HomePage>) { page.value = HomePage.TRACKS }
private fun startRecording(
    suggestedRecordingName: String,
    recordingName: MutableState<String?>,
    page: MutableState<HomePage>,
) { recordingName.value = suggestedRecordingName; page.value = HomePage.RECORDING }
private fun showSettings(page: MutableState<HomePage>) { page.value = HomePage.SETTINGS }
/**
 * Recording is requested if the session already has a recording or the recordGpx setting is on, so
 * resuming keeps recording.
 */
private fun startNavigationFromSession(
    state: State<ImportGpxUiState>,
    viewModel: ImportGpxViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<HomePage>,
    detailId: MutableState<String?>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean>,
    awaitingPermission: MutableState<Boolean>,
) = startNavigation(
    viewModel, permissionLauncher, state, context,
    onOpenCockpit, onOpenNavigation, page, detailId, pendingTrackId,
    pendingRecording, pendingRecordingName, pendingCockpit,
    awaitingPermission, state.value.session.trackId, state.value.session.recordingId != null || state.value.recordGpx,
    cockpit = state.value.session.mode == ActivityMode.COCKPIT,
)

private fun cockpitAction(
    viewModel: ImportGpxViewModel,
    suggestedRecordingName: String,
    state: State<ImportGpxUiState>,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<HomePage>,
    detailId: MutableState<String?>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean>,
    awaitingPermission: MutableState<Boolean>,
    recordingName: MutableState<String?>,
) {
    // A running cockpit session is reopened. An interrupted one is restarted. Any other non-idle
    // session is reported as a conflict. Only when idle does the user go to the cockpit page with
    // a suggested name.
    val session = state.value.session
    if (
        session.mode == ActivityMode.COCKPIT &&
        session.isRunning
    ) {
        openActivity(
            viewModel, onOpenCockpit, onOpenNavigation, page, detailId,
            true,
        )
    } else if (
        session.mode == ActivityMode.COCKPIT &&
        session.status == SessionStatus.INTERRUPTED
    ) {
        // An interrupted cockpit session is restarted with no track and recording on, going
        // through the same permission checks.
        startNavigation(
            viewModel, permissionLauncher, state, context, onOpenCockpit,
            onOpenNavigation, page, detailId, pendingTrackId,
            pendingRecording, pendingRecordingName, pendingCockpit,
            awaitingPermission, null, record = true, cockpit = true,
        )
    } else if (session.status != SessionStatus.IDLE) {
        viewModel.reportActivityConflict()
    } else {
        recordingName.value = suggestedRecordingName
        page.value = HomePage.COCKPIT
    }
}

private fun stopNavigationAction(
    viewModel: ImportGpxViewModel,
    state: State<ImportGpxUiState>,
    confirmingStop: MutableState<Boolean>,
) {
    // With an active recording, stopping happens at once. Without one, the user is asked to
    // confirm first.
    if (state.value.session.recordingId != null) viewModel.stopNavigation()
    else confirmingStop.value = true
}
/**
 * Every MIME type is accepted rather than filtering on one.
 */
private fun launchFilePicker(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) = picker.launch(arrayOf("*/*"))
private fun openDetail(detailId: MutableState<String?>, page: MutableState<HomePage>, id: String) { detailId.value = id; page.value = HomePage.DETAIL }

private fun search(
    viewModel: ImportGpxViewModel,
    catalogScope: CoroutineScope,
    catalogScroll: LazyListState,
    query: String,
) {
    // The list scrolls back to the top after each query or filter change, so results are not shown
    // mid-list.
    viewModel.setQuery(query)
    resetCatalogScroll(catalogScope, catalogScroll)
}

private fun setFavoritesFilter(
    viewModel: ImportGpxViewModel,
    catalogScope: CoroutineScope,
    catalogScroll: LazyListState,
    favoritesOnly: Boolean,
) {
    viewModel.setFavoritesOnly(favoritesOnly)
    resetCatalogScroll(catalogScope, catalogScroll)
}

private fun setSortFilter(
    viewModel: ImportGpxViewModel,
    catalogScope: CoroutineScope,
    catalogScroll: LazyListState,
    order: TrackSortOrder,
) {
    viewModel.setSortOrder(order)
    resetCatalogScroll(catalogScope, catalogScroll)
}

private fun clearCatalogFilters(
    viewModel: ImportGpxViewModel,
    catalogScope: CoroutineScope,
    catalogScroll: LazyListState,
) {
    viewModel.clearFilters()
    resetCatalogScroll(catalogScope, catalogScroll)
}

private fun startSelectedNavigation(
    detailId: MutableState<String?>,
    state: State<ImportGpxUiState>,
    viewModel: ImportGpxViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    page: MutableState<HomePage>,
    pendingTrackId: MutableState<String?>,
    pendingRecording: MutableState<Boolean>,
    pendingRecordingName: MutableState<String?>,
    pendingCockpit: MutableState<Boolean>,
    awaitingPermission: MutableState<Boolean>,
) = detailId.value?.let {
    // Nothing starts when no track is selected. Recording follows the recordGpx setting.
    startNavigation(
        viewModel, permissionLauncher, state, context, onOpenCockpit,
        onOpenNavigation, page, detailId, pendingTrackId, pendingRecording,
        pendingRecordingName, pendingCockpit, awaitingPermission,
        it, state.value.recordGpx,
    )
}

private fun exportSelected(
    exportViewModel: GpxExportViewModel,
    detailId: MutableState<String?>,
) = detailId.value?.let(exportViewModel::request)
/**
 * Copies the current selection, which may be null.
 */
private fun requestDelete(detailId: MutableState<String?>, deletionId: MutableState<String?>) { deletionId.value = detailId.value }
private fun openSelectedDetails(viewModel: ImportGpxViewModel, detailId: MutableState<String?>) = detailId.value?.let(viewModel::openDetails)
/**
 * Any earlier error is cleared before the rename starts.
 */
private fun renameSelected(
    viewModel: ImportGpxViewModel,
    detailId: MutableState<String?>,
    renamingId: MutableState<String?>,
) { viewModel.clearError(); renamingId.value = detailId.value }
