package com.galvitra.ui.navigation

import android.app.NotificationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R

// A small label above a metric value; prominent values use the larger title style.
@Composable
private fun MetricCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    prominent: Boolean = false
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        // Long values wrap to a second line and are then cut off with an ellipsis, so a cell never
        // grows past two lines.
        Text(
            text = value,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold,
            style = if (prominent) {
                MaterialTheme.typography.titleLarge
            } else {
                MaterialTheme.typography.titleMedium
            }
        )
    }
}

// Dialog with the navigation details, background access settings and render status.
@Composable
private fun NavigationDetails(
    state: NavigationUiState,
    onChooseMap: () -> Unit,
    onReloadMap: () -> Unit,
    onRetryLocation: () -> Unit,
    onLocationSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This is looked up again on every recomposition and handed on unchanged to the background
    // access settings.
    val notifications = context.getSystemService(NotificationManager::class.java)
    // Tapping outside, pressing back and the Done button all call onDismiss, so every way of
    // closing has the same result.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.navigation_done))
            }
        },
        title = { Text(stringResource(R.string.navigation_menu_details)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A missing active map shows "-" so the row keeps its label instead of printing
                // null.
                Text(stringResource(R.string.navigation_details_map, state.activeMap ?: "-"))
                Text(stringResource(R.string.navigation_details_gpx_count, state.gpxFileCount))
                // The tracking state is shown through its string resource, so the status text
                // follows the app's locale.
                Text(stringResource(R.string.navigation_details_status, stringResource(state.trackingState.labelRes())))
                Text(stringResource(R.string.navigation_details_accuracy, state.currentPosition.accuracyText()))
                Text(stringResource(R.string.navigation_background_access))
                BackgroundAccessSettings(notifications = notifications)
                // Render status comes last in the scrolling column, so its actions stay reachable
                // by scrolling when the rows above fill the dialog.
                NavigationRenderStatus(
                    renderState = state.renderState,
                    onChooseMap = onChooseMap,
                    onReloadMap = onReloadMap,
                    onRetryLocation = onRetryLocation,
                    onLocationSettings = onLocationSettings
                )
            }
        }
    )
}
