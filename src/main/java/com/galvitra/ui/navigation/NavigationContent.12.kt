package com.galvitra.ui.navigation

import android.app.NotificationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.location.LocationStatus
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors

// Body of the navigation details panel: map, track, session, progress, off-track and
// location details together with their actions.
@Composable
fun NavigationDetailsContent(
    state: NavigationUiState,
    notifications: NotificationManager,
    onDismiss: () -> Unit,
    onChooseMap: () -> Unit,
    onReloadMap: () -> Unit,
    onRetryLocation: () -> Unit,
    onLocationSettings: () -> Unit
) {
    val chooseMapLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.navigation_choose_gpx)) }
    val reloadMapLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.reload_current_gpx)) }
    val retryLocationLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.location_retry)) }
    val locationSettingsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.location_settings_action)) }
    // The height is capped at 440 dp and the rest scrolls, so a long list of details stays within
    // the panel.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = state.map?.name ?: stringResource(R.string.no_map))
        // The warning appears only while a session is running and notifications are turned off.
        if (state.session.isRunning && !notifications.areNotificationsEnabled()) {
            Text(stringResource(R.string.notifications_disabled), style = MaterialTheme.typography.bodySmall)
        }
        // Both map actions call onDismiss before their own callback, so the panel closes first and
        // the action runs afterwards.
        Button(
            onClick = {
                onDismiss()
                onChooseMap()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            colors = navigatorButtonColors(),
            border = navigatorButtonBorder(),
            content = chooseMapLabel
        )
        TextButton(
            onClick = {
                onDismiss()
                onReloadMap()
            },
            enabled = !state.loading,
            content = reloadMapLabel
        )
        HorizontalDivider()
        Text(text = state.track?.name ?: stringResource(R.string.no_track))
        // An ACTIVE session with no trackId is a recording, not navigation. Any status not listed
        // falls back to explore mode.
        val sessionLabel = when (state.session.status) {
            SessionStatus.ACTIVE -> if (state.session.trackId == null) R.string.recording_active_status else R.string.navigation_active
            SessionStatus.STARTING -> R.string.navigation_starting
            SessionStatus.INTERRUPTED -> R.string.resume_from_home
            else -> R.string.explore_mode
        }
        Text(text = stringResource(sessionLabel))
        // The arrival estimate and reference speed are shown only for an ACTIVE session.
        if (state.session.status == SessionStatus.ACTIVE) {
            val arrivalContext = LocalContext.current
            Text(text = arrivalEstimateText(arrivalContext, state.arrival))
            // Speed is in m/s and is multiplied by 3.6 to give km/h, so 2.5 m/s shows as 9 km/h.
            state.arrival.referenceSpeedMetersPerSecond?.let { speed ->
                Text(stringResource(R.string.arrival_reference_speed, speed * 3.6), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (state.track != null) {
            val unavailable = stringResource(R.string.metric_unavailable)
            val total = state.progress?.totalDistanceMeters
            // Meters are divided by 1000 for display, so 12345 m shows as 12.345 km. A null value
            // shows the unavailable text.
            MetricCell(stringResource(R.string.metric_total_label), total?.let { stringResource(R.string.metric_distance_value, it / 1_000.0) }
                ?: unavailable)
            val travelled = state.progress?.travelledDistanceMeters
            MetricCell(stringResource(R.string.metric_travelled_label), travelled?.let { stringResource(R.string.metric_distance_value, it / 1_000.0) }
                ?: unavailable)
            // A note is added only when progress and a fix both exist but the travelled distance
            // is still null.
            if (state.progress != null && state.location.point != null && state.progress?.travelledDistanceMeters == null) {
                Text(stringResource(R.string.progress_not_available), style = MaterialTheme.typography.bodySmall)
            }
            Text(stringResource(offTrackMessage(state.offTrack.status)))
            state.offTrack.distanceMeters?.let { Text(distanceFromTrackText(it)) }
        }
        HorizontalDivider()
        Text(text = stringResource(locationMessage(state.location.status)))
        val point = state.location.point
        if (point != null) {
            Text(stringResource(R.string.location_coordinates, point.latitude, point.longitude))
            if (!state.location.precise) {
                Text(stringResource(R.string.location_approximate))
            }
            point.accuracyMeters?.let { Text(stringResource(R.string.location_accuracy, it)) }
            point.bearingDegrees?.let { Text(stringResource(R.string.location_movement_bearing, it)) }
            val elevation = point.elevationMeters?.let { stringResource(R.string.metric_elevation_value, it) }
                ?: stringResource(R.string.metric_unavailable)
            MetricCell(stringResource(R.string.metric_elevation_label), elevation)
        } else {
            // Retry is offered only while there is no fix. The settings shortcut is added only for
            // DENIED or DISABLED.
            TextButton(onClick = onRetryLocation, content = retryLocationLabel)
            if (state.location.status == LocationStatus.DENIED || state.location.status == LocationStatus.DISABLED) {
                TextButton(onClick = onLocationSettings, content = locationSettingsLabel)
            }
        }
        // Each error source is shown separately, so several error lines can appear at once.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.trackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.session.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
