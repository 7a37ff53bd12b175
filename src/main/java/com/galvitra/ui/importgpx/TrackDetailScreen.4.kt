package com.galvitra.ui.importgpx

import android.text.format.Formatter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack
import com.galvitra.navigation.TrackSummary
import java.time.Instant

// Detail sections that list elevation, endpoints, times and file facts.
@Composable
private fun ColumnScope.ElevationDetails(summary: TrackSummary) {
    DetailValue(R.string.detail_minimum, elevation(summary.minimumElevation))
    DetailValue(R.string.detail_maximum, elevation(summary.maximumElevation))
    DetailValue(R.string.detail_ascent, elevation(summary.ascentMeters))
    DetailValue(R.string.detail_descent, elevation(summary.descentMeters))
    // When the summary flags incomplete elevation, the partial-elevation note replaces the usual
    // note, so the figures above are not read as covering the whole track.
    Text(
        stringResource(
            if (summary.elevationIncomplete)
                R.string.detail_partial_elevation
            else
                R.string.detail_elevation_note,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ColumnScope.EndpointDetails(summary: TrackSummary) {
    Endpoint(R.string.detail_start, summary.start)
    HorizontalDivider()
    Endpoint(R.string.detail_finish, summary.finish)
}

@Composable
private fun ColumnScope.TimeDetails(summary: TrackSummary) {
    DetailValue(R.string.detail_start_time, dateTime(summary.start?.timestamp))
    DetailValue(R.string.detail_finish_time, dateTime(summary.finish?.timestamp))
    // Hours are not wrapped at 24, so a long recording shows its full hour count. For example,
    // 3725 s shows as 1 h, 2 min, 5 s. A missing duration shows the unavailable text.
    DetailValue(
        R.string.detail_duration,
        summary.recordedDuration?.seconds?.let { seconds ->
            stringResource(
                R.string.detail_duration_value,
                seconds / 3_600,
                seconds / 60 % 60,
                seconds % 60,
            )
        } ?: stringResource(R.string.detail_unavailable),
    )
    Text(
        stringResource(R.string.detail_time_note),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ColumnScope.FileDetails(saved: SavedTrack, detail: TrackDetailUiState) {
    DetailValue(R.string.detail_file_name, saved.displayName)
    // The import time is stored as epoch milliseconds.
    DetailValue(
        R.string.detail_imported,
        dateTime(Instant.ofEpochMilli(saved.importedAtMillis)),
    )
    // The size is formatted with the device's units and locale, taken from the current context.
    DetailValue(
        R.string.detail_file_size,
        Formatter.formatFileSize(LocalContext.current, saved.sizeBytes),
    )
    // The parsed summary's count wins whenever a summary exists; otherwise the stored count is shown.
    DetailValue(
        R.string.detail_points,
        detail.summary.let { summary -> if (summary != null) summary.pointCount else saved.pointCount }?.toString()
            ?: stringResource(R.string.detail_unavailable),
    )
    // Unlike the point count, segments have no stored fallback, so this reads unavailable until a
    // parsed summary exists.
    DetailValue(
        R.string.detail_segments,
        detail.summary?.segmentCount?.toString()
            ?: stringResource(R.string.detail_unavailable),
    )
}
