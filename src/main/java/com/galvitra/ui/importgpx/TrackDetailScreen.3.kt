package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.SavedTrack

@Composable
fun TrackDetailScreenContent(
    saved: SavedTrack?,
    detail: TrackDetailUiState,
    onRetry: () -> Unit,
    available: Boolean,
    onPreviewError: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            saved?.title ?: stringResource(R.string.detail_missing),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        if (saved?.activityMode == ActivityMode.COCKPIT) {
            Text(
                stringResource(R.string.cockpit_saved_origin),
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // The spinner does not replace the rest of the screen, so a summary or error can be shown
        // alongside it.
        if (detail.loading) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Text(stringResource(R.string.detail_loading))
            }
        }
        // A load error from the detail state takes precedence over the saved track's stored
        // problem, so only one error line is ever shown.
        val visibleError = detail.error ?: saved?.problem
        if (visibleError != null) {
            Text(visibleError, color = MaterialTheme.colorScheme.error)
        }
        // Retry is offered only for a load error, not for a stored problem alone, and stays
        // disabled while `available` is false.
        if (detail.error != null) {
            TextButton(onClick = onRetry, enabled = available) { Text(stringResource(R.string.detail_retry)) }
        }

        val summary = detail.summary
        if (summary != null) {
            DetailSection(stringResource(R.string.detail_distance)) {
                Text(
                    stringResource(R.string.metric_distance_value, summary.distanceMeters / 1_000.0),
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                )
                // A single-segment track gets no note; only two or more segments add it.
                if (summary.segmentCount > 1) Text(stringResource(R.string.detail_segments_note))
            }
            TrackPreview(detail, onPreviewError)
            DetailSection(stringResource(R.string.detail_elevation)) {
                ElevationSection(summary)
            }
            DetailSection(stringResource(R.string.detail_start_finish)) {
                StartFinishSection(summary)
            }
            DetailSection(stringResource(R.string.detail_times)) {
                TimesSection(summary)
            }
        }

        // With no saved track, the title falls back to the missing-track text and this section is
        // skipped.
        if (saved != null) {
            DetailSection(stringResource(R.string.detail_file)) {
                FileSection(saved, detail)
            }
        }

        Text(
            stringResource(R.string.detail_gps_hint),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun RowScope.TrackDetailButtonLabel(awaitingPermission: Boolean, activeSessionForThisTrack: Boolean) {
    Text(
        stringResource(
            when {
                // Waiting for permission outranks an active session, so that label wins when both
                // flags are true.
                awaitingPermission -> R.string.recording_setup_permissions
                activeSessionForThisTrack -> R.string.home_return_map
                else -> R.string.start_navigation
            },
        ),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}
