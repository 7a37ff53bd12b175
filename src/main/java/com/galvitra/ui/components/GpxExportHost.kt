package com.galvitra.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Self-contained "export GPX as a file" host. Wires the export VM to the
 * system document picker and shows its feedback messages in a snackbar.
 * When the VM's state carries a `requestName`, the host launches the
 * `CreateDocument` picker prefilled with that filename.
 */
@Composable
fun GpxExportHost(
    modifier: Modifier = Modifier,
    viewModel: GpxExportViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // CreateDocument hands back a null Uri when the user cancels the picker, so export also
    // receives null.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/gpx+xml"),
    ) { uri -> viewModel.export(uri) }

    // Fire the picker when the VM queues a request.
    LaunchedEffect(state.requestName) {
        // The effect is keyed on requestName, so a null key returns at once and the same name
        // never fires twice in a row.
        val name = state.requestName ?: return@LaunchedEffect
        // Clear the pending request before launching the picker.
        viewModel.pickerLaunched()
        launcher.launch(name)
    }

    LaunchedEffect(state.message) {
        val msg = state.message ?: return@LaunchedEffect
        // This suspends until the snackbar is dismissed, so messageShown runs only afterward; a
        // newer message cancels this effect before it is acknowledged.
        snackbarHostState.showSnackbar(msg)
        viewModel.messageShown()
    }

    SnackbarHost(hostState = snackbarHostState, modifier = modifier)
}
