package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galvitra.R
import com.galvitra.location.LocationState
import com.galvitra.location.LocationStatus
import com.galvitra.navigation.OffTrackState
import com.galvitra.navigation.OffTrackStatus
import com.galvitra.ui.theme.LocalNavigatorPalette

@Composable
private fun OffTrackNoticeContent(
    state: OffTrackState
) {
    val distance = state.distanceMeters
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(offTrackMessage(state.status)), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // The distance line is left out entirely when no distance is known.
        if (distance != null) {
            Text(distanceFromTrackText(distance), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun distanceFromTrackText(distance: Double): String {
    // Distances below 1,000 m are passed as meters and larger ones as kilometers, so 1,500.0
    // becomes 1.5 for the kilometer string.
    return if (distance < 1_000.0) {
        stringResource(R.string.off_track_distance_meters, distance)
    } else {
        stringResource(R.string.off_track_distance_kilometers, distance / 1_000.0)
    }
}

private fun offTrackMessage(status: OffTrackStatus): Int =
    when (status) {
        OffTrackStatus.ON_TRACK -> R.string.off_track_on_route
        OffTrackStatus.OFF_TRACK -> R.string.off_track_alert
        OffTrackStatus.UNAVAILABLE -> R.string.off_track_unavailable
        OffTrackStatus.CHECKING -> R.string.off_track_checking
    }

@Composable
private fun GpsStatus(
    location: LocationState,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val palette = LocalNavigatorPalette.current
    val point = location.point
    val accuracy = point?.accuracyMeters
    val status = location.status
    // "Active" depends only on having a point, not on the status, so any fix overrides the status
    // in both color and label.
    val active = point != null
    val color =
        when {
            active -> palette.gpsActive
            // Only denied, disabled and error are treated as failures. Stopped, unavailable and
            // waiting statuses get the warning color.
            status == LocationStatus.DENIED || status == LocationStatus.DISABLED || status == LocationStatus.ERROR -> palette.danger
            else -> palette.warning
        }
    val fullLabel =
        when {
            active && accuracy != null -> stringResource(R.string.gps_status_accuracy, accuracy)
            active -> stringResource(R.string.gps_status_active)
            else -> stringResource(locationMessage(status))
        }
    // With a fix, the chip reuses the full label. Without one, it uses the short status text, and
    // any status not listed falls back to "waiting".
    val compactLabel = if (active) fullLabel else {
        stringResource(
            when (status) {
                LocationStatus.DENIED -> R.string.gps_short_denied
                LocationStatus.DISABLED -> R.string.gps_short_disabled
                LocationStatus.ERROR -> R.string.gps_short_error
                LocationStatus.STOPPED -> R.string.gps_short_stopped
                LocationStatus.UNAVAILABLE -> R.string.gps_short_unavailable
                else -> R.string.gps_short_waiting
            }
        )
    }
    Surface(onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = color,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp) {
        // A single line with ellipsis keeps the chip one row high.
        Text(
            compactLabel,
            Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun MetricsPanel(
    state: NavigationUiState,
    modifier: Modifier
) {
    // Free recording has no route progress, so it returns early with its own metrics instead of
    // the route rows.
    if (state.isFreeRecording) {
        FreeRecordingMetrics(state, modifier)
        return
    }
    val progress = state.progress
    val unavailable = stringResource(R.string.metric_unavailable)
    // Each value is null when there is no progress yet; the "unavailable" text is passed along for
    // those rows.
    val metrics =
        listOf(
            stringResource(R.string.metric_total_label) to progress?.totalDistanceMeters,
            stringResource(R.string.metric_travelled_label) to progress?.travelledDistanceMeters,
            stringResource(R.string.metric_remaining_label) to progress?.remainingDistanceMeters
        )
    val speed = state.location.point?.speedMetersPerSecond
    val altitude = state.location.point?.elevationMeters
    Surface(
        modifier = modifier,
        tonalElevation = 2.dp,
        shadowElevation = 0.dp
    ) {
        MetricsPanelContent(state, progress, metrics, unavailable, speed, altitude)
    }
}
