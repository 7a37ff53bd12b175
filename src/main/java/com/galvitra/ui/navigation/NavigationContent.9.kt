package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.navigation.SessionStatus
import com.galvitra.navigation.TrackProgress

/**
 * Null readings show the unavailable text instead of being hidden, so every cell keeps its place
 * in the layout.
 */
@Composable
private fun MetricsPanel(
    state: NavigationUiState,
    progress: TrackProgress?,
    distances: List<Pair<String, Double?>>,
    unavailable: String,
    speedMps: Float?,
    altitude: Double?,
    modifier: Modifier
) {
    Surface(modifier = modifier) {
        // Scrolling keeps the lower rows reachable when the panel is given less height than its
        // content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair gets an equal share of the row width, whatever its order or count.
                for ((label, value) in distances) {
                    // Distances are in metres, shown in kilometres
                    val formatted = value?.let {
                        // For example, 12345.0 m is passed as 12.345 to the format string.
                        stringResource(R.string.metric_distance_value, it / 1000.0)
                    } ?: unavailable
                    MetricCell(label, formatted, Modifier.weight(1f))
                }
            }
            // The arrival estimate appears only while the session is ACTIVE, so any other status
            // shows no ETA line.
            if (state.session.status == SessionStatus.ACTIVE) {
                val context = LocalContext.current
                val eta = arrivalEstimateText(context, state.arrival)
                Text(
                    text = eta,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                MetricCell(
                    label = stringResource(R.string.metric_speed_label),
                    // m/s to km/h
                    value = speedMps?.let {
                        // For example, 5 m/s becomes 18 km/h.
                        stringResource(R.string.metric_speed_value, it * 3.6f)
                    } ?: unavailable,
                    modifier = Modifier.weight(1f)
                )
                MetricCell(
                    label = stringResource(R.string.metric_elevation_label),
                    value = altitude?.let {
                        // Altitude is passed to the format string unconverted.
                        stringResource(R.string.metric_elevation_value, it)
                    } ?: unavailable,
                    modifier = Modifier.weight(1f)
                )
            }
            // The hint appears only when both a track progress and a location fix exist but no
            // travelled distance was produced. Without a fix, or without progress, it stays
            // hidden.
            if (
                progress != null &&
                state.location.point != null &&
                progress.travelledDistanceMeters == null
            ) {
                Text(
                    text = stringResource(R.string.progress_not_available),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun FreeRecordingMetrics(state: NavigationUiState, modifier: Modifier) {
    val unavailable = stringResource(R.string.metric_unavailable)
    Surface(modifier = modifier, tonalElevation = 2.dp) {
        FreeRecordingMetricsContent(state, unavailable)
    }
}
