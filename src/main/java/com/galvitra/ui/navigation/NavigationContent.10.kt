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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galvitra.R

@Composable
internal fun FreeRecordingMetrics(state: NavigationUiState, unavailable: String) {
    // Scrolling keeps every metric reachable when the available height is short.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Equal weights split each row into two cells of the same width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Metres are divided by 1000 to get kilometres, so 2500 m shows as 2.5.
            MetricCell(
                stringResource(R.string.metric_travelled_tile_label),
                stringResource(R.string.metric_distance_value, state.recording.distanceMeters / 1000.0),
                Modifier.weight(1f),
            )
            // When recordingElapsedText yields null, the shared unavailable text is shown instead.
            MetricCell(
                stringResource(R.string.metric_recording_time_label),
                recordingElapsedText(state.recordingElapsedMillis) ?: unavailable,
                Modifier.weight(1f),
            )
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Speeds are stored in m/s and shown in km/h.
            MetricCell(
                stringResource(R.string.metric_speed_label),
                state.location.point?.speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0f }
                    ?.let { stringResource(R.string.metric_speed_value, it * 3.6f) }
                    ?: unavailable,
                Modifier.weight(1f),
            )
            // Only non-finite elevations are rejected. Negative values pass through and are shown.
            MetricCell(
                stringResource(R.string.metric_elevation_label),
                state.location.point?.elevationMeters?.takeIf(Double::isFinite)
                    ?.let { stringResource(R.string.metric_elevation_value, it) }
                    ?: unavailable,
                Modifier.weight(1f),
            )
        }
        // Maximum speed gets the same check and m/s-to-km/h factor as the current speed, so 10 m/s
        // shows as 36. The bare number is formatted first and then put into the label string.
        Text(
            text = stringResource(
                R.string.metric_maximum_speed,
                state.maximumSpeedMetersPerSecond?.takeIf { it.isFinite() && it >= 0f }
                    ?.let { stringResource(R.string.metric_speed_number, it * 3.6f) }
                    ?: unavailable,
            ),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
