package com.galvitra.ui.navigation

import android.app.NotificationManager
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cap on the portrait metrics panel, as a fraction of the whole box height. On an 800dp-tall box
 * the panel may use at most 240dp.
 */
private const val METRICS_HEIGHT_FRACTION = 0.30f

private fun hideDetailsSheet(showingDetails: MutableState<Boolean>) {
    showingDetails.value = false
}

private fun clearStopConfirmation(confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
}

// Lays out the toolbar, the map, the status or alert panels, the metrics panel and the landscape sidebar.
@Composable
private fun BoxWithConstraintsScope.navigationContentLayout(
    state: NavigationUiState,
    onBack: () -> Unit,
    onMapOrientation: (Int) -> Unit,
    onMapAppearance: (Int) -> Unit,
    requestStop: () -> Unit,
    showingDetails: MutableState<Boolean>,
    notifications: NotificationManager,
    onChooseMap: () -> Unit,
    onToggleFollow: () -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onUserZoomChanged: (Float) -> Unit,
    onManualCameraMove: () -> Unit,
    onRenderError: (Throwable) -> Unit,
) {
    val layout = navigationLayout(maxWidth, maxHeight)
    // Taken from the full box height, not from the space left below the toolbar and status.
    val metricsMaxHeight = maxHeight * METRICS_HEIGHT_FRACTION

    Column(modifier = Modifier.fillMaxSize()) {
        NavigationToolbar(
            state = state,
            landscape = layout.landscape,
            onBack = onBack,
            onMapOrientation = onMapOrientation,
            onMapAppearance = onMapAppearance,
            onStop = requestStop,
            onDetails = { showingDetails.value = true },
        )

        // In both orientations the notifications warning shows only while a session is running and
        // notifications are off for this app.
        if (!layout.landscape) {
            PortraitStatus(
                state = state,
                onStop = requestStop,
                onDetails = { showingDetails.value = true },
                notificationsDisabled = state.session.isRunning && !notifications.areNotificationsEnabled(),
            )
        } else {
            NavigationAlerts(
                state = state,
                onDetails = { showingDetails.value = true },
                notificationsDisabled = state.session.isRunning && !notifications.areNotificationsEnabled(),
            )
        }

        // The weight gives this row all height left after the toolbar and the status or alert
        // panel.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Weighted children are measured last, so in portrait the map gets whatever height
                // remains after the capped metrics panel.
                NavigationMap(
                    state = state,
                    onChooseMap = onChooseMap,
                    onToggleFollow = onToggleFollow,
                    onZoomIn = onZoomIn,
                    onZoomOut = onZoomOut,
                    onUserZoomChanged = onUserZoomChanged,
                    onManualCameraMove = onManualCameraMove,
                    onMapRenderError = onRenderError,
                    onShowDetails = { showingDetails.value = true },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    landscape = layout.landscape,
                )
                if (!layout.landscape) {
                    MetricsPanel(state, Modifier.fillMaxWidth().heightIn(max = metricsMaxHeight))
                }
            }
            // The sidebar has a fixed width, and the map column's weight fills the remaining
            // width.
            if (layout.landscape) {
                LandscapePanel(state, Modifier.width(layout.sidebarWidthDp.dp).fillMaxHeight())
            }
        }
    }
}
