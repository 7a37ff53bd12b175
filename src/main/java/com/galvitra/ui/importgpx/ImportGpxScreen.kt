package com.galvitra.ui.importgpx

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galvitra.BuildConfig
import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.cockpit.CockpitSetupScreen
import com.galvitra.ui.components.ChangelogDialog
import com.galvitra.ui.components.GpxExportViewModel
import com.galvitra.ui.settings.SettingsScreen
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val detailState by viewModel.detail.collectAsStateWithLifecycle()
    var page by rememberSaveable { mutableStateOf(HomePage.HOME) }
    var detailTrackId by rememberSaveable { mutableStateOf<String?>(null) }
    var showingAppChangelog by rememberSaveable { mutableStateOf(false) }
    var confirmingStop by rememberSaveable { mutableStateOf(false) }
    var pendingDeletionId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRenameId by rememberSaveable { mutableStateOf<String?>(null) }
    val catalogListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    var pendingStartTrackId by rememberSaveable { mutableStateOf<String?>(null) }
    var awaitingPermission by rememberSaveable { mutableStateOf(false) }
    var pendingRecordingStart by rememberSaveable { mutableStateOf(false) }
    var pendingRecordingName by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCockpitNavigation by rememberSaveable { mutableStateOf(false) }
    var recordingName by rememberSaveable { mutableStateOf("") }
    val defaultRecordingName = stringResource(
        R.string.recording_setup_default_name,
        LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
    )
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // Resumes whatever start was waiting for the location permission answer.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val started = lifecycleOwner.currentState.isAtLeast(Lifecycle.State.STARTED)
        awaitingPermission = false
        // This is a recording start from the RECORDING or COCKPIT page. It returns early so it
        // never reaches the track-start or error branches below.
        if (started && pendingRecordingStart) {
            if (hasLocationPermissions(context)) {
                pendingRecordingStart = false
                val name = pendingRecordingName
                pendingRecordingName = null
                viewModel.startFreeRecording(name)
                // Only the COCKPIT setup page sets this together with pendingRecordingStart. The
                // RECORDING page goes back to HOME instead.
                if (pendingCockpitNavigation) {
                    pendingCockpitNavigation = false
                    onOpenCockpit()
                } else {
                    page = HomePage.HOME
                }
            } else {
                pendingRecordingName = null
            }
            return@rememberLauncherForActivityResult
        }
        // This is cockpit-only navigation for a recording that is already running, requested from
        // HOME.
        if (started && pendingCockpitNavigation && hasLocationPermissions(context)) {
            pendingCockpitNavigation = false
            onOpenCockpit()
            return@rememberLauncherForActivityResult
        }
        // This resumes a guided start queued from HOME or DETAIL. detailTrackId is set so the map
        // button can later reopen the same track.
        if (started && hasLocationPermissions(context)) {
            pendingStartTrackId?.let { trackId ->
                viewModel.startGuidance(trackId)
                detailTrackId = trackId
                onOpenNavigation()
            }
        }
        // Refusal is reported only for track starts and plain cockpit navigation, because the
        // recording branch has already returned.
        if (started && !hasLocationPermissions(context)) {
            viewModel.reportPreviewError(
                context.getString(R.string.permission_gps_required)
            )
        }
        // The pending track is dropped after every result, including when the screen was not
        // started, so an old request is never replayed.
        pendingStartTrackId = null
    }
    // Starting a recording and confirming a deletion both wait until the catalog is loaded and no
    // load or other operation is running.
    val importReady = state.catalogLoaded && !state.loading && !state.working
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        viewModel.onFilePicked(it)
    }

    // Drops a pending permission request first, otherwise steps back one page.
    fun back() {
        // Cancelling a permission wait clears every pending flag. A result that still arrives then
        // finds nothing to resume.
        when {
            awaitingPermission -> {
                awaitingPermission = false
                pendingStartTrackId = null
                pendingRecordingStart = false
                pendingRecordingName = null
                pendingCockpitNavigation = false
                page = HomePage.HOME
            }
            // A queued track start without a permission wait goes back to that track's detail, not
            // to HOME.
            pendingStartTrackId != null -> {
                pendingStartTrackId = null
                page = HomePage.DETAIL
            }
            pendingRecordingStart -> {
                pendingRecordingStart = false
                pendingRecordingName = null
                page = HomePage.HOME
            }
            pendingCockpitNavigation -> {
                pendingCockpitNavigation = false
                page = HomePage.HOME
            }
            // DETAIL is reached from TRACKS, so back returns there. Every other page returns to
            // HOME.
            page == HomePage.DETAIL -> page = HomePage.TRACKS
            else -> page = HomePage.HOME
        }
    }

    fun openMap() {
        // While idle, a live recording opens the cockpit. Otherwise the map button falls back to
        // the last viewed track, or to the catalog when none was viewed. Any non-idle session
        // opens navigation.
        if (state.session.status == SessionStatus.IDLE) {
            if (state.recording.id != null) {
                onOpenCockpit()
            } else {
                detailTrackId?.let(viewModel::openDetails)
                page = if (detailTrackId != null) HomePage.DETAIL else HomePage.TRACKS
            }
        } else {
            onOpenNavigation()
        }
    }

    // On HOME the system back action is left to its default handling.
    BackHandler(page != HomePage.HOME) { back() }
    // Details are reloaded only when the loaded id differs, so returning to the same track keeps
    // what was already loaded. Any other page releases them.
    LaunchedEffect(page, detailTrackId) {
        val id = detailTrackId
        if (page == HomePage.DETAIL && id != null) {
            if (detailState.id != id) viewModel.openDetails(id)
        } else {
            viewModel.closeDetails()
        }
    }
    // Leaves the detail page once its track is no longer in the catalog.
    LaunchedEffect(state.tracks, state.catalogLoaded, state.working, page) {
        if (page == HomePage.DETAIL &&
            state.catalogLoaded &&
            !state.working &&
            state.tracks.none { it.id == detailTrackId }
        ) {
            page = HomePage.TRACKS
            detailTrackId = null
        }
    }

    val appFooter: @Composable () -> Unit = {
        AppVersionFooter(
            version = BuildConfig.VERSION_NAME,
            onClick = { showingAppChangelog = true }
        )
    }

    when (page) {
        HomePage.HOME -> DashboardContent(
            state,
            awaitingPermission,
            HomeActions(
                { page = HomePage.TRACKS },
                ::openMap,
                {
                    // The dated default fills only an empty or blank name, so text the user typed
                    // earlier survives leaving the page.
                    if (recordingName.isBlank()) recordingName = defaultRecordingName
                    page = HomePage.RECORDING
                },
                { page = HomePage.SETTINGS },
                {
                    // This restarts guidance on the session's track after the location permission
                    // prompt. Nothing happens when the session has no track.
                    state.session.track?.id?.let { trackId ->
                        pendingStartTrackId = trackId
                        awaitingPermission = true
                        permissionLauncher.launch(requiredLocationPermissions())
                    }
                },
                viewModel::dismissInterrupted,
                {
                    // With a recording running, the cockpit opens straight after the permission
                    // prompt. Otherwise the cockpit setup page asks for a name first.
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
                    // A free recording stops at once. Guidance stops only after the confirmation
                    // dialog.
                    if (state.recording.id != null) {
                        viewModel.stopFreeRecording()
                    } else {
                        confirmingStop = true
                    }
                }
            ),
            appFooter
        )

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
                // Changing the query, filters or sort order resets the list to its first row, so
                // it does not stay at a scroll offset from the previous result set.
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
            // Detail loaded for a different track is never shown. Until the matching detail
            // arrives, a fresh state for the current id is used.
            val visibleDetail = detailState.takeIf { it.id == detailTrackId }
                ?: TrackDetailUiState(detailTrackId, true)
            TrackDetailScreen(
                selectedTrack,
                visibleDetail,
                state,
                awaitingPermission,
                ::back,
                {
                    detailTrackId?.let { trackId ->
                        pendingStartTrackId = trackId
                        awaitingPermission = true
                        permissionLauncher.launch(requiredLocationPermissions())
                    }
                },
                viewModel::toggleRecording,
                ::openMap,
                { detailTrackId?.let(exportViewModel::export) },
                { pendingDeletionId = detailTrackId },
                { detailTrackId?.let(viewModel::openDetails) },
                viewModel::reportPreviewError,
                { pendingRenameId = detailTrackId },
                { favorite ->
                    detailTrackId?.let { viewModel.setFavorite(it, favorite) }
                }
            )
        }

        HomePage.RECORDING -> FreeRecordingSetupScreen(
            recordingName,
            { recordingName = it },
            ::back,
            {
                pendingRecordingStart = true
                // The trimmed name is kept in saved state so it survives the permission prompt.
                // startFreeRecording receives it when access is granted.
                pendingRecordingName = recordingName.trim()
                awaitingPermission = true
                permissionLauncher.launch(requiredLocationPermissions())
            },
            importReady &&
                state.session.status == com.galvitra.navigation.SessionStatus.IDLE &&
                state.recording.id == null,
            awaitingPermission,
            state.session.error ?: state.error
        )

        HomePage.COCKPIT -> CockpitSetupScreen(
            recordingName,
            { recordingName = it },
            ::back,
            {
                // Both pending flags are set, so a grant starts the recording and then opens the
                // cockpit.
                pendingRecordingStart = true
                pendingRecordingName = recordingName.trim()
                pendingCockpitNavigation = true
                awaitingPermission = true
                permissionLauncher.launch(requiredLocationPermissions())
            },
            importReady &&
                state.session.status == com.galvitra.navigation.SessionStatus.IDLE &&
                state.recording.id == null,
            awaitingPermission,
            state.session.error ?: state.error
        )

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

    if (confirmingStop) {
        AlertDialog(
            onDismissRequest = { confirmingStop = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingStop = false
                        viewModel.stopGuidance()
                    }
                ) { Text(text = stringResource(R.string.stop)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingStop = false }
                ) { Text(text = stringResource(R.string.cancel)) }
            },
            title = { Text(text = stringResource(R.string.stop_navigation_question)) }
        )
    }

    // Each dialog is shown only while its track is still in the catalog, so a track removed
    // elsewhere closes its dialog.
    val deletionTrack = state.tracks.firstOrNull { it.id == pendingDeletionId }
    val renameTrack = state.tracks.firstOrNull { it.id == pendingRenameId }
    if (renameTrack != null) {
        RenameTrackDialog(
            renameTrack,
            state.working,
            canRenameTrack(state, renameTrack.id),
            state.error,
            { pendingRenameId = null },
            { newName -> viewModel.renameTrack(renameTrack, newName) }
        )
    }
    if (deletionTrack != null) {
        AlertDialog(
            onDismissRequest = { pendingDeletionId = null },
            confirmButton = {
                TextButton(
                    enabled = importReady,
                    onClick = {
                        val deleted = deletionTrack
                        pendingDeletionId = null
                        viewModel.deleteTrack(deleted)
                    }
                ) { Text(text = stringResource(R.string.delete_track)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeletionId = null }
                ) { Text(text = stringResource(R.string.cancel)) }
            },
            title = { Text(text = stringResource(R.string.delete_track_question)) },
            text = {
                val bodyPrefix = stringResource(R.string.delete_track_body_prefix)
                val recordingWarning = stringResource(R.string.delete_track_recording_warning)
                Text(
                    text = buildString {
                        append(bodyPrefix)
                        append(" \"")
                        append(deletionTrack.displayName)
                        append("\".")
                        // The extra warning appears only when the current recording's trackId
                        // matches this track. For a track named Lake Loop the text reads: prefix,
                        // then "Lake Loop"., then the warning on a new line.
                        if (state.recording.trackId == deletionTrack.id) {
                            append("\n")
                            append(recordingWarning)
                        }
                    }
                )
            }
        )
    }
}
