/*
 * Runs the home area of the app as one composable that switches between dashboard, track catalog,
 * track detail, free-recording setup, cockpit setup and settings pages, with the current page held
 * in saveable state. Any start that needs location first stores what was asked for in pending
 * flags and launches a permission request. The launcher callback then reads those flags, starts
 * the session through the view model and opens the navigation or cockpit route. Stop, delete,
 * rename and changelog dialogs are drawn over whichever page is shown, each keyed by its own
 * saveable flag or id. The functions below the screen take explicit MutableState holders for the
 * same kinds of actions, and startNavigation among them checks for a conflicting session and asks
 * only for the permissions still missing.
 */
package com.galvitra.ui.importgpx

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvitra.BuildConfig
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.AppTheme
import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.cockpit.CockpitSetupScreen
import com.galvitra.ui.components.ChangelogDialog
import com.galvitra.ui.components.GpxExportViewModel
import com.galvitra.ui.settings.SettingsScreen
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable for the home area. onOpenCockpit defaults to onOpenNavigation, so a caller that
 * passes only one route sends cockpit starts to the navigation route too.
 */
@Composable
fun ImportGpxScreen(
    onOpenNavigation: () -> Unit,
    theme: AppTheme,
    onThemeChange: (AppTheme) -> Unit,
    themeSaveFailed: Boolean,
    viewModel: ImportGpxViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    exportViewModel: GpxExportViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    onOpenCockpit: () -> Unit = onOpenNavigation
) {
    // Collected with the lifecycle, so updates stop arriving while the screen is below STARTED and
    // resume after it.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Detail data comes from its own flow. It can still hold an earlier track's detail, so the
    // DETAIL branch checks its id before showing it.
    val detailState by viewModel.detail.collectAsStateWithLifecycle()
    // The page survives configuration changes and process recreation because it is kept with
    // rememberSaveable.
    var page by rememberSaveable { mutableStateOf(HomePage.HOME) }
    // The holder is kept as well as the delegated var, because exportSelected takes the
    // MutableState itself and reads its value.
    val detailIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var detailTrackId by detailIdState
    var showingAppChangelog by rememberSaveable { mutableStateOf(false) }
    var confirmingStop by rememberSaveable { mutableStateOf(false) }
    // deleteTrack receives this holder and clears it after asking the view model to delete, which
    // closes the dialog.
    val deletionIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingDeletionId by deletionIdState
    // renameTrack receives this holder so the rename completion callback can clear it and close
    // the dialog.
    val renamingIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRenameId by renamingIdState
    // One scroll state is shared by the catalog list and the filter callbacks, which reset it to
    // the top.
    val catalogListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Set only between launching a permission request for a track start and handling its result,
    // or until back clears it.
    var pendingStartTrackId by rememberSaveable { mutableStateOf<String?>(null) }
    // True from a permission launch until the result or a back press. Pages receive it so they can
    // show that a start is waiting.
    var awaitingPermission by rememberSaveable { mutableStateOf(false) }
    // Set by both setup pages. The permission callback checks it before any other pending request.
    var pendingRecordingStart by rememberSaveable { mutableStateOf(false) }
    // Holds the trimmed name from a setup page so the permission callback can pass it to
    // startNavigation.
    var pendingRecordingName by rememberSaveable { mutableStateOf<String?>(null) }
    // Marks a request that should end on the cockpit route. With pendingRecordingStart it also
    // selects COCKPIT mode.
    var pendingCockpitNavigation by rememberSaveable { mutableStateOf(false) }
    // Editable name shared by the free-recording and cockpit setup pages. It is prefilled only
    // when blank, so an edited name is kept across visits.
    var recordingName by rememberSaveable { mutableStateOf("") }
    // Recomputed on each composition from the current date, formatted as day, full month name and
    // year with the Italian locale, then put into the localized template.
    val defaultRecordingName = stringResource(
        R.string.recording_setup_default_name,
        LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
    )
    // Read inside the permission callback, so a result that arrives while the screen is not at
    // least STARTED starts nothing.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // Resumes whatever start was waiting for the location permission answer.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val started = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // Cleared before any branch runs, so after every result the pages stop showing the waiting
        // state.
        awaitingPermission = false
        // A setup-page start is handled first and returns, so the cockpit-only and track branches
        // below never act on the same result.
        if (started && pendingRecordingStart) {
            if (hasLocationPermissions(context)) {
                pendingRecordingStart = false
                // The name is read and then cleared before the call, so a later result cannot
                // reuse it.
                val name = pendingRecordingName
                pendingRecordingName = null
                // A setup-page start has no track and always records. The cockpit flag picks
                // COCKPIT mode over FREE_RECORDING.
                viewModel.startNavigation(
                    null,
                    true,
                    name,
                    if (pendingCockpitNavigation) ActivityMode.COCKPIT else ActivityMode.FREE_RECORDING,
                )
                // A cockpit start moves to the cockpit route and clears its flag. A free recording
                // returns to the dashboard.
                if (pendingCockpitNavigation) {
                    pendingCockpitNavigation = false
                    onOpenCockpit()
                } else {
                    page = HomePage.HOME
                }
            } else {
                // Without any location grant nothing starts, and only the chosen name is dropped
                // here.
                pendingRecordingName = null
            }
            return@rememberLauncherForActivityResult
        }
        // Reached from the dashboard cockpit action when a recording already exists. It only opens
        // the cockpit route and starts no new session.
        if (started && pendingCockpitNavigation && hasLocationPermissions(context)) {
            pendingCockpitNavigation = false
            onOpenCockpit()
            return@rememberLauncherForActivityResult
        }
        // Covers a start from the detail page and the resume of an interrupted session from the
        // dashboard. Both set pendingStartTrackId.
        if (started && hasLocationPermissions(context)) {
            pendingStartTrackId?.let { trackId ->
                // Resuming a session that was recording keeps recording.
                viewModel.startNavigation(trackId, state.recordGpx || state.session.recordingId != null)
                // Pointing detailTrackId at the started track lets openMap return to that track's
                // detail once the session is idle.
                detailTrackId = trackId
                onOpenNavigation()
            }
        }
        // The permission error is reported only while started. A denied result that arrives in the
        // background is silently dropped.
        if (started && !hasLocationPermissions(context)) {
            viewModel.reportPreviewError(
                context.getString(R.string.navigation_permission_required)
            )
        }
        // The pending track and cockpit navigation are dropped after every result, including when
        // the screen was not started, so an old request is never replayed.
        pendingStartTrackId = null
        pendingCockpitNavigation = false
    }
    // Gates the start buttons on both setup pages and the delete confirmation. It is false while
    // the catalog is still loading or the view model is busy.
    val importReady = state.catalogLoaded && !state.loading && !state.working
    // OpenDocument gives a null uri when the user cancels, and onImportResult ignores that case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        onImportResult(viewModel, it)
    }

    // Drops a pending permission request first, otherwise steps back one page.
    fun back() {
        // The order of the branches matters. For example, tapping start on the detail page sets
        // both pendingStartTrackId and awaitingPermission, so the first branch clears everything
        // and goes to HOME rather than DETAIL.
        when {
            awaitingPermission -> {
                awaitingPermission = false
                pendingStartTrackId = null
                pendingRecordingStart = false
                pendingRecordingName = null
                pendingCockpitNavigation = false
                page = HomePage.HOME
            }
            // Reached only when a track start is pending but no request is in flight. Back then
            // returns to the track's detail.
            pendingStartTrackId != null -> {
                pendingStartTrackId = null
                page = HomePage.DETAIL
            }
            pendingRecordingStart -> {
                pendingRecordingStart = false
                pendingRecordingName = null
                pendingCockpitNavigation = false
                page = HomePage.HOME
            }
            pendingCockpitNavigation -> {
                pendingCockpitNavigation = false
                page = HomePage.HOME
            }
            // Back from the detail page goes to the catalog. Back from every other page goes to
            // the dashboard.
            page == HomePage.DETAIL -> page = HomePage.TRACKS
            else -> page = HomePage.HOME
        }
    }

    // With an idle session, an existing recording opens the cockpit route; without one, the user
    // lands on the last detail or on the catalog. Any non-idle session opens navigation.
    fun openMap() {
        if (state.session.status == SessionStatus.IDLE) {
            if (state.recording.id != null) {
                onOpenCockpit()
            } else {
                // Details are reloaded for the remembered track before the DETAIL page is shown.
                detailTrackId?.let(viewModel::openDetails)
                page = if (detailTrackId != null) HomePage.DETAIL else HomePage.TRACKS
            }
        } else {
            onOpenNavigation()
        }
    }

    // Enabled only off the dashboard, so a back press on HOME is left to the activity's default
    // handling.
    BackHandler(page != HomePage.HOME) { back() }
    // Keyed on page and id. Entering DETAIL loads that track's details; any other page, or a null
    // id, closes them.
    LaunchedEffect(page, detailTrackId) {
        val id = detailTrackId
        if (page == HomePage.DETAIL && id != null) {
            // No reload happens when the loaded detail already belongs to this id, for example on
            // recomposition after a configuration change.
            if (detailState.id != id) viewModel.openDetails(id)
        } else {
            viewModel.closeDetails()
        }
    }
    // Leaves the detail page once its track is no longer in the catalog.
    LaunchedEffect(state.tracks, state.catalogLoaded, state.working, page) {
        // Only a settled catalog counts, so a list that is still loading or being changed by an
        // operation does not push the user off the page.
        if (page == HomePage.DETAIL &&
            state.catalogLoaded &&
            !state.working &&
            state.tracks.none { it.id == detailTrackId }
        ) {
            page = HomePage.TRACKS
            // Clearing the id also makes the effect above call closeDetails.
            detailTrackId = null
        }
    }

    // Shared by the dashboard and settings pages. Tapping the version opens the changelog dialog.
    val appFooter: @Composable () -> Unit = {
        AppVersionFooter(
            version = BuildConfig.VERSION_NAME,
            onClick = { showingAppChangelog = true }
        )
    }

    when (page) {
        // HomeActions takes positional lambdas, so their order is what binds each one to its
        // dashboard action.
        HomePage.HOME -> DashboardContent(
            state,
            awaitingPermission,
            HomeActions(
                { page = HomePage.TRACKS },
                ::openMap,
                {
                    // The default name is filled in only when the field is blank, so a name the
                    // user typed earlier survives.
                    if (recordingName.isBlank()) recordingName = defaultRecordingName
                    page = HomePage.RECORDING
                },
                { page = HomePage.SETTINGS },
                {
                    // Resumes the session's own track. Nothing happens when the session has no
                    // track id. The request always asks for the full permission set.
                    state.session.trackId?.let { trackId ->
                        pendingStartTrackId = trackId
                        awaitingPermission = true
                        permissionLauncher.launch(requiredLocationPermissions())
                    }
                },
                viewModel::dismissInterrupted,
                {
                    // With a recording already present, the cockpit only needs permission before
                    // its route opens. Otherwise the user goes to cockpit setup first.
                    if (state.recording.id != null) {
                        pendingCockpitNavigation = true
                        awaitingPermission = true
                        permissionLauncher.launch(requiredLocationPermissions())
                    } else {
                        if (recordingName.isBlank()) recordingName = defaultRecordingName
                        page = HomePage.COCKPIT
                    }
                },
                {
                    // A session with a recording stops at once. Any other session asks for
                    // confirmation through the stop dialog.
                    if (state.recording.id != null) {
                        viewModel.stopNavigation()
                    } else {
                        confirmingStop = true
                    }
                }
            ),
            appFooter
        )

        // Catalog arguments are positional as well: back, import, open detail, reload, three
        // filter setters, favorite toggle and clear filters.
        HomePage.TRACKS -> CatalogScreen(
            state,
            catalogListState,
            ::back,
            { picker.launch(arrayOf("*/*")) },
            { id ->
                detailTrackId = id
                page = HomePage.DETAIL
            },
            viewModel::reload,
            { query ->
                viewModel.setQuery(query)
                // Each filter change scrolls back to the first item so the new top results are
                // visible. The scroll runs in a coroutine because scrollToItem suspends.
                coroutineScope.launch { catalogListState.scrollToItem(0) }
            },
            { favoritesOnly ->
                viewModel.setFavoritesOnly(favoritesOnly)
                coroutineScope.launch { catalogListState.scrollToItem(0) }
            },
            { order ->
                viewModel.setSortOrder(order)
                coroutineScope.launch { catalogListState.scrollToItem(0) }
            },
            viewModel::setFavorite,
            {
                viewModel.clearFilters()
                coroutineScope.launch { catalogListState.scrollToItem(0) }
            }
        )

        HomePage.DETAIL -> {
            val selectedTrack = state.tracks.firstOrNull { it.id == detailTrackId }
            // A detail that belongs to another track is swapped for a fresh TrackDetailUiState
            // built from the current id until the effect above loads the right one.
            val visibleDetail = detailState.takeIf { it.id == detailTrackId }
                ?: TrackDetailUiState(detailTrackId, true)
            TrackDetailScreen(
                selectedTrack,
                visibleDetail,
                state,
                awaitingPermission,
                ::back,
                {
                    // Starts navigation of the shown track through the permission request. Nothing
                    // happens when no track is selected.
                    detailTrackId?.let { trackId ->
                        pendingStartTrackId = trackId
                        awaitingPermission = true
                        permissionLauncher.launch(requiredLocationPermissions())
                    }
                },
                viewModel::toggleRecording,
                ::openMap,
                { exportSelected(exportViewModel, detailIdState) },
                { pendingDeletionId = detailTrackId },
                { detailTrackId?.let(viewModel::openDetails) },
                viewModel::reportPreviewError,
                { pendingRenameId = detailTrackId },
                { favorite ->
                    detailTrackId?.let { viewModel.setFavorite(it, favorite) }
                }
            )
        }

        // Start is enabled only when the catalog is ready, the session is idle and no recording
        // exists, so a second recording cannot begin from here.
        HomePage.RECORDING -> FreeRecordingSetupScreen(
            recordingName,
            { recordingName = it },
            ::back,
            {
                // The request is stored first and started in the permission callback, even when
                // every permission is already granted.
                pendingRecordingStart = true
                // Trimmed before it is stored, so "  Evening ride " is saved as "Evening ride".
                pendingRecordingName = recordingName.trim()
                awaitingPermission = true
                permissionLauncher.launch(requiredLocationPermissions())
            },
            importReady &&
                state.session.status == SessionStatus.IDLE &&
                state.recording.id == null,
            awaitingPermission,
            state.session.error ?: state.error
        )

        // Same flow as free recording, but it also sets the cockpit flag, so the callback starts
        // in COCKPIT mode and opens the cockpit route.
        HomePage.COCKPIT -> CockpitSetupScreen(
            recordingName,
            { recordingName = it },
            ::back,
            {
                pendingRecordingStart = true
                pendingRecordingName = recordingName.trim()
                pendingCockpitNavigation = true
                awaitingPermission = true
                permissionLauncher.launch(requiredLocationPermissions())
            },
            importReady &&
                state.session.status == SessionStatus.IDLE &&
                state.recording.id == null,
            awaitingPermission,
            state.session.error ?: state.error
        )

        // Settings reuse the version footer, so the changelog can be opened from here too.
        HomePage.SETTINGS -> SettingsScreen(
            theme,
            onThemeChange,
            themeSaveFailed,
            ::back,
            appFooter
        )
    }

    if (showingAppChangelog) {
        ChangelogDialog({ showingAppChangelog = false })
    }

    // Shown only for a session without a recording. Confirming clears the flag before stopping.
    if (confirmingStop) {
        AlertDialog(
            onDismissRequest = { confirmingStop = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingStop = false
                        viewModel.stopNavigation()
                    }
                ) { Text(text = stringResource(R.string.stop_navigation_yes)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingStop = false }
                ) { Text(text = stringResource(R.string.cancel)) }
            },
            title = { Text(text = stringResource(R.string.stop_navigation_confirmation)) }
        )
    }

    // Both dialogs are keyed on a track that is still in the catalog. When that track disappears,
    // its dialog disappears even though its id stays set.
    val deletionTrack = state.tracks.firstOrNull { it.id == pendingDeletionId }
    val renameTrack = state.tracks.firstOrNull { it.id == pendingRenameId }
    if (renameTrack != null) {
        // The dialog stays open until the user dismisses it or the rename's completion callback
        // clears renamingIdState.
        RenameTrackDialog(
            renameTrack,
            state.working,
            canRenameTrack(state, renameTrack.id),
            state.error,
            { pendingRenameId = null },
            { newName -> renameTrack(viewModel, renameTrack, renamingIdState, newName) }
        )
    }
    // Confirm is disabled until importReady. The id is cleared before deleteTrack runs, and
    // deleteTrack clears it again.
    if (deletionTrack != null) {
        AlertDialog(
            onDismissRequest = { pendingDeletionId = null },
            confirmButton = {
                TextButton(
                    enabled = importReady,
                    onClick = {
                        pendingDeletionId = null
                        deleteTrack(viewModel, deletionTrack, deletionIdState)
                    }
                ) { Text(text = stringResource(R.string.delete_track)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeletionId = null }
                ) { Text(text = stringResource(R.string.cancel)) }
            },
            title = { Text(text = stringResource(R.string.delete_track_title)) },
            text = {
                val bodyPrefix = stringResource(R.string.delete_track_body_prefix)
                val recordingWarning = stringResource(R.string.delete_track_recording_warning)
                Text(
                    text = buildString {
                        append(bodyPrefix)
                        append(" \"")
                        append(deletionTrack.title)
                        append("\".")
                        // The extra warning appears only when the session recording a GPX is on
                        // this track. For a track named Lake Loop the text reads: prefix,
                        // then "Lake Loop"., then the warning on a new line.
                        if (state.session.recordingId != null && state.session.trackId == deletionTrack.id) {
                            append("\n")
                            append(recordingWarning)
                        }
                    }
                )
            }
        )
    }
}

/**
 * Reads the current value of a State. The wrappers below follow the same pattern for each piece of
 * screen state.
 */
private fun readUiState(uiState: State<ImportGpxUiState>): ImportGpxUiState = uiState.value

private fun readDetailState(detailState: State<TrackDetailUiState?>): TrackDetailUiState? = detailState.value

/**
 * Each create, read and write trio wraps one MutableState. The create functions use remember
 * rather than rememberSaveable, so their values reset on configuration change.
 */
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

/**
 * scrollToItem suspends, so it is launched in the given scope and not awaited.
 */
private fun resetCatalogScroll(catalogScope: CoroutineScope, catalogScroll: LazyListState) {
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

/**
 * Returns the home area to the dashboard with no detail before leaving, so coming back shows the
 * dashboard instead of a stale detail.
 */
private fun openActivity(
    viewModel: ImportGpxViewModel,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    pageState: MutableState<HomePage>,
    detailIdState: MutableState<String?>,
    cockpit: Boolean,
) {
    writePage(pageState, HomePage.HOME)
    writeDetailId(detailIdState, null)
    viewModel.closeDetails()
    if (cockpit) onOpenCockpit() else onOpenNavigation()
}

/**
 * Refuses with a conflict report while a cockpit session is active. Otherwise it opens the
 * navigation route, always with cockpit false.
 */
private fun openMap(
    viewModel: ImportGpxViewModel,
    uiState: State<ImportGpxUiState>,
    onOpenCockpit: () -> Unit,
    onOpenNavigation: () -> Unit,
    pageState: MutableState<HomePage>,
    detailIdState: MutableState<String?>,
) {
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
    // All pending values are captured before they are cleared below, so this result still acts on
    // the request that launched it.
    val id = readPendingTrackId(pendingTrackIdState)
    val shouldRecord = readPendingRecording(pendingRecordingState)
    val requestedName = readPendingRecordingName(pendingRecordingNameState)
    val requested = readAwaitingPermission(awaitingPermissionState)
    val cockpit = readPendingCockpit(pendingCockpitState)
    // Everything is reset whatever happens next, so a result that arrives while the screen is
    // stopped discards its request for good.
    writeAwaitingPermission(awaitingPermissionState, false)
    writePendingTrackId(pendingTrackIdState, null)
    writePendingRecording(pendingRecordingState, false)
    writePendingRecordingName(pendingRecordingNameState, null)
    writePendingCockpit(pendingCockpitState, false)
    // requested is false when back already cleared the request, so a late result does not start
    // anything.
    if (requested && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // Recording needs fine location, while plain navigation does not. For example, with only
        // coarse granted and shouldRecord true, canRecord is false and
        // reportPermissionDenied(true) is called.
        val canRecord = !shouldRecord ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (viewModel.hasLocationPermission() && canRecord) {
            val mode = if (cockpit) ActivityMode.COCKPIT else ActivityMode.forTrack(id)
            // The route opens only when the view model reports that the start succeeded.
            if (viewModel.startNavigation(id, shouldRecord, requestedName, mode)) {
                openActivity(viewModel, onOpenCockpit, onOpenNavigation, pageState, detailIdState, cockpit)
            }
        } else {
            viewModel.reportPermissionDenied(shouldRecord)
        }
    }
}

/**
 * Clearing the id closes the rename dialog.
 */
fun onRenameDone(renamingId: MutableState<String?>) {
    renamingId.value = null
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
    // Error coloring marks delete as destructive.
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
    ) { Text(stringResource(R.string.delete_track)) }
}

@Composable
fun CancelDeleteButton(deletionId: MutableState<String?>) {
    // Cancelling only clears the deletion id, which dismisses the dialog.
    TextButton(onClick = { cancelDelete(deletionId) }) {
        Text(stringResource(R.string.cancel))
    }
}

/**
 * The delete is requested before the id is cleared. Clearing the id dismisses whichever dialog is
 * keyed on it.
 */
fun deleteTrack(viewModel: ImportGpxViewModel, deleting: SavedTrack, deletionId: MutableState<String?>) {
    viewModel.delete(deleting.id)
    deletionId.value = null
}

fun cancelDelete(deletionId: MutableState<String?>) {
    deletionId.value = null
}

fun clearRenaming(viewModel: ImportGpxViewModel, renamingId: MutableState<String?>) {
    // The error is cleared too, so an old rename error does not show the next time the dialog
    // opens.
    renamingId.value = null
    viewModel.clearError()
}

fun renameTrack(viewModel: ImportGpxViewModel, renaming: SavedTrack, renamingId: MutableState<String?>, name: String) {
    // The id is cleared only when rename invokes its callback, so the dialog stays open until
    // then.
    viewModel.rename(renaming.id, name) { onRenameDone(renamingId) }
}

@Composable
fun StopConfirmButton(confirmingStop: MutableState<Boolean>, viewModel: ImportGpxViewModel) {
    TextButton(onClick = { confirmStop(viewModel, confirmingStop) }) {
        Text(stringResource(R.string.stop_navigation_yes))
    }
}

@Composable
fun DismissStopButton(confirmingStop: MutableState<Boolean>) {
    TextButton(onClick = { dismissStop(confirmingStop) }) {
        Text(stringResource(R.string.stop_navigation_no))
    }
}

/**
 * The flag is cleared before stopping, so the dialog closes whatever stopNavigation does.
 */
fun confirmStop(viewModel: ImportGpxViewModel, confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
    viewModel.stopNavigation()
}

fun dismissStop(confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
}

fun hideChangelog(showingChangelog: MutableState<Boolean>) {
    showingChangelog.value = false
}

/**
 * Free recording start: no track, always recording, mode taken from ActivityMode.forTrack(null).
 */
internal fun onNavigateClick(
    recordingName: MutableState<String>,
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
        record = true,
        recordingName = recordingName.value,
    )
}

/**
 * Like onNavigateClick, but with cockpit true, so the mode is COCKPIT and a successful start opens
 * the cockpit route.
 */
internal fun onRecordNavigationClick(
    recordingName: MutableState<String>,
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
        record = true,
        recordingName = recordingName.value,
        cockpit = true,
    )
}

fun onRecordingNameChanged(recordingName: MutableState<String>, value: String) {
    recordingName.value = value
}

/**
 * Nothing happens when no track is selected.
 */
fun onFavoriteToggled(detailId: MutableState<String?>, viewModel: ImportGpxViewModel, favorite: Boolean) {
    detailId.value?.let { viewModel.setFavorite(it, favorite) }
}

/**
 * What the screen asks for before a start: fine and coarse location together, and the
 * notification permission where it is a runtime permission (API 33 and later).
 */
private fun requiredLocationPermissions(): Array<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // The notification permission is requested only where it is a runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/**
 * Either location grant is enough to start; the notification permission is not required.
 */
private fun hasLocationPermissions(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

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
    // Cockpit requests always use COCKPIT mode. Other requests take their mode from the track id.
    val requestedMode = if (cockpit) ActivityMode.COCKPIT else ActivityMode.forTrack(trackId)
    val currentSession = state.value.session
    // Restoring counts as free. For example, with navigation running and a cockpit requested, the
    // modes differ and a conflict is reported. A request in the same mode passes through, which
    // lets a session be resumed.
    if (
        currentSession.status != SessionStatus.IDLE &&
        currentSession.status != SessionStatus.RESTORING &&
        currentSession.mode != requestedMode
    ) {
        viewModel.reportActivityConflict()
        return
    }
    val missing = buildList {
        // The location pair is requested when the view model reports no location permission, or
        // when recording is asked for without fine location. For example, recording with only
        // coarse granted adds both.
        if (!viewModel.hasLocationPermission() || record && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // A missing notification grant also counts, so on API 33 and later a denied notification
        // permission sends each start through the launcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // With nothing missing, the session starts at once. The route opens only when the view model
    // accepts the start.
    if (missing.isEmpty()) {
        if (viewModel.startNavigation(trackId, record, recordingName, requestedMode)) {
            openActivity(
                viewModel, onOpenCockpit, onOpenNavigation, page, detailId, cockpit
            )
        }
    } else {
        // The stored values are exactly the ones onPermissionResult reads back when the result
        // arrives.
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
    // A null uri means the picker was cancelled, so nothing is imported.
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
    awaitingPermission.value = false
    pendingTrackId.value = null
    pendingRecording.value = false
    pendingRecordingName.value = null
    pendingCockpit.value = false
    // Back from the detail page goes to the catalog. From every other page it goes home.
    page.value = if (page.value == HomePage.DETAIL) HomePage.TRACKS else HomePage.HOME
}

@Composable
private fun changelogFooter(showingChangelog: MutableState<Boolean>) = DashboardFooter { showingChangelog.value = true }

private fun showTracks(page: MutableState<HomePage>) { page.value = HomePage.TRACKS }
/**
 * Unlike the dashboard action, this always overwrites the name with the suggestion.
 */
private fun startRecording(
    suggestedRecordingName: String,
    recordingName: MutableState<String?>,
    page: MutableState<HomePage>,
) { recordingName.value = suggestedRecordingName; page.value = HomePage.RECORDING }
private fun showSettings(page: MutableState<HomePage>) { page.value = HomePage.SETTINGS }
/**
 * Resumes the session's own track. It records if the session has a recording or recordGpx is set,
 * and uses cockpit mode when the session is a cockpit.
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
    // A running cockpit is reopened. An interrupted cockpit is restarted as a recording with no
    // track. Any other non-idle session is a conflict. An idle session leads to cockpit setup.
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
        // Goes through startNavigation, so the conflict check and the permission request still
        // apply.
        startNavigation(
            viewModel, permissionLauncher, state, context, onOpenCockpit,
            onOpenNavigation, page, detailId, pendingTrackId,
            pendingRecording, pendingRecordingName, pendingCockpit,
            awaitingPermission, null, record = true, cockpit = true,
        )
    } else if (session.status != SessionStatus.IDLE) {
        viewModel.reportActivityConflict()
    } else {
        // The suggested name replaces whatever was typed before.
        recordingName.value = suggestedRecordingName
        page.value = HomePage.COCKPIT
    }
}

private fun stopNavigationAction(
    viewModel: ImportGpxViewModel,
    state: State<ImportGpxUiState>,
    confirmingStop: MutableState<Boolean>,
) {
    // A recording stops at once. Without one, the user is asked to confirm first.
    if (state.value.session.recordingId != null) viewModel.stopNavigation()
    else confirmingStop.value = true
}
/**
 * Any file type may be chosen.
 */
private fun launchFilePicker(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) = picker.launch(arrayOf("*/*"))
private fun openDetail(detailId: MutableState<String?>, page: MutableState<HomePage>, id: String) { detailId.value = id; page.value = HomePage.DETAIL }

private fun search(
    viewModel: ImportGpxViewModel,
    catalogScope: CoroutineScope,
    catalogScroll: LazyListState,
    query: String,
) {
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

/**
 * Returns null without doing anything when no track is selected. Whether it records follows
 * recordGpx.
 */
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
    startNavigation(
        viewModel, permissionLauncher, state, context, onOpenCockpit,
        onOpenNavigation, page, detailId, pendingTrackId, pendingRecording,
        pendingRecordingName, pendingCockpit, awaitingPermission,
        it, state.value.recordGpx,
    )
}

/**
 * Returns null and requests nothing when no track is selected.
 */
private fun exportSelected(
    exportViewModel: GpxExportViewModel,
    detailId: MutableState<String?>,
) = detailId.value?.let(exportViewModel::request)
/**
 * Copies the selected id, possibly null, into the deletion holder that opens the dialog.
 */
private fun requestDelete(detailId: MutableState<String?>, deletionId: MutableState<String?>) { deletionId.value = detailId.value }
private fun openSelectedDetails(viewModel: ImportGpxViewModel, detailId: MutableState<String?>) = detailId.value?.let(viewModel::openDetails)
/**
 * The error is cleared before the dialog opens, so it starts without a leftover error message.
 */
private fun renameSelected(
    viewModel: ImportGpxViewModel,
    detailId: MutableState<String?>,
    renamingId: MutableState<String?>,
) { viewModel.clearError(); renamingId.value = detailId.value }
