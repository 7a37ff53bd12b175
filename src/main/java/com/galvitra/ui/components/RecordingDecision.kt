/*
 * Decides what happens when a recording ends: while a recording is pending it shows either the
 * cockpit summary screen or a save/discard dialog, and both call finish on the view model. Effects
 * keyed on the view model's state navigate to the dashboard, announce a saved recording with a GPX
 * export action, and report errors through a shared snackbar host. A separate effect closes
 * indefinite snackbars after a fixed delay.
 */
package com.galvitra.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.ui.cockpit.CockpitSummaryScreen
import kotlinx.coroutines.delay

@Composable
fun RecordingDecision(
    onDashboard: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RecordingViewModel = viewModel(),
    exportViewModel: GpxExportViewModel = viewModel()
) {
    val recording by viewModel.recording.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val savedMessage = stringResource(R.string.recording_saved)
    val exportText = stringResource(R.string.export_gpx)

    // Any positive request count triggers navigation, and dashboardShown then reports back to the
    // view model that it was handled.
    LaunchedEffect(state.dashboardRequest) {
        if (state.dashboardRequest > 0) {
            onDashboard()
            viewModel.dashboardShown()
        }
    }
    LaunchedEffect(state.saved) {
        state.saved?.let { saved ->
            val result = snackbar.showSnackbar(
                "$savedMessage ${saved.displayName}", exportText,
                duration = SnackbarDuration.Indefinite
            )
            // Export is requested only when the user taps the action and the saved item has a
            // non-null id.
            if (result == SnackbarResult.ActionPerformed) saved.id?.let(exportViewModel::request)
        }
    }
    // While a recording is pending, the dialog or summary shows the error itself. Keying on
    // pending as well lets an error that arrived during that time appear as a snackbar once
    // pending clears.
    LaunchedEffect(state.error, recording.pending) {
        if (!recording.pending) state.error?.let { snackbar.showSnackbar(it) }
    }
    val currentSnackbar = snackbar.currentSnackbarData
    // Indefinite snackbars are dismissed automatically after a fixed time
    LaunchedEffect(currentSnackbar) {
        // A new current snackbar cancels this timer and starts another, so each indefinite
        // snackbar gets its own full 5000 ms.
        if (currentSnackbar?.visuals?.duration == SnackbarDuration.Indefinite) {
            delay(SAVED_MESSAGE_DURATION_MILLIS)
            currentSnackbar.dismiss()
        }
    }
    SnackbarHost(snackbar, modifier = modifier)

    if (recording.pending && recording.mode == ActivityMode.COCKPIT) {
        CockpitSummaryScreen(
            recording = recording,
            busy = state.busy,
            error = state.error,
            onSave = { viewModel.finish(true) },
            onDiscard = { viewModel.finish(false) }
        )
    } else if (recording.pending) {
        // The empty dismiss handler means tapping outside the dialog or pressing back does not
        // close it. Saving needs at least one point and no busy state, while discarding only needs
        // no busy state.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { viewModel.finish(true) },
                    enabled = !state.busy && recording.pointCount > 0
                ) { Text(stringResource(R.string.yes_save)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.finish(false) },
                    enabled = !state.busy
                ) { Text(stringResource(R.string.no_discard)) }
            },
            title = { Text(stringResource(R.string.save_recording_question)) },
            text = {
                Column {
                    Text(
                        stringResource(
                            if (recording.pointCount == 0) R.string.recording_no_points
                            else R.string.save_recording_description
                        )
                    )
                    state.error?.let { Text(it) }
                    recording.error?.let { Text(it) }
                }
            }
        )
    }
}

/**
 * Only applies to snackbars shown with indefinite duration.
 */
private const val SAVED_MESSAGE_DURATION_MILLIS = 5_000L
