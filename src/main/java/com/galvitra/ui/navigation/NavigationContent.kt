package com.galvitra.ui.navigation

import android.app.NotificationManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation

// Main navigation screen: the map container, the details sheet and the stop-navigation confirmation dialog.
@Composable
fun NavigationContent(
    state: NavigationUiState,
    onBack: () -> Unit,
    onChooseMap: () -> Unit,
    onReloadMap: () -> Unit,
    onToggleFollow: () -> Unit,
    onMapOrientation: (MapOrientation) -> Unit,
    onMapAppearance: (MapAppearance) -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onUserZoomChanged: (Double) -> Unit,
    onManualCameraMove: () -> Unit,
    onRenderError: (String) -> Unit,
    onRetryLocation: () -> Unit,
    onLocationSettings: () -> Unit,
    onStopNavigation: () -> Boolean,
) {
    // Unlike the stop confirmation, this is not reset when the track changes.
    val showingDetails = rememberSaveable { mutableStateOf(false) }
    // Reset the confirmation whenever a different track is being navigated.
    val confirmingStop = rememberSaveable(state.session.trackId) { mutableStateOf(false) }
    // A recording session stops at once; a running plain session asks for confirmation first.
    val requestStop: () -> Unit = remember(state, confirmingStop, onStopNavigation) {
        {
            // With neither a recording nor a running session the request does nothing.
            if (state.session.recordingId != null) {
                // The Boolean result is ignored here, so stopping a recording never navigates
                // back.
                onStopNavigation()
            } else if (state.session.isRunning) {
                confirmingStop.value = true
            }
        }
    }
    val notifications = LocalContext.current.getSystemService(NotificationManager::class.java)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        NavigationMap(
            state,
            onBack,
            onMapOrientation,
            onMapAppearance,
            requestStop,
            { showingDetails.value = true },
            notifications,
            onChooseMap,
            onToggleFollow,
            onZoomIn,
            onZoomOut,
            onUserZoomChanged,
            onManualCameraMove,
            onRenderError,
            Modifier.fillMaxSize(),
        )
    }
    if (showingDetails.value) {
        NavigationDetails(
            state,
            onChooseMap,
            onReloadMap,
            onRetryLocation,
            onLocationSettings,
            onDismiss = { showingDetails.value = false },
        )
    }
    // The session is re-checked so the dialog disappears if navigation stops or a recording starts
    // while it is open, even though the flag stays set.
    if (confirmingStop.value && state.session.isRunning && state.session.recordingId == null) {
        AlertDialog(
            onDismissRequest = { confirmingStop.value = false },
            title = { Text("Stop navigation?") },
            confirmButton = {
                Button({
                    // Cleared before the stop call so the dialog closes whatever the result.
                    confirmingStop.value = false
                    // Leaves the screen only when the stop call reports success; on false the user
                    // stays on the map with the dialog closed.
                    if (onStopNavigation()) onBack()
                }) { Text("Stop") }
            },
            dismissButton = { Button({ confirmingStop.value = false }) { Text("Continue") } },
        )
    }
}
