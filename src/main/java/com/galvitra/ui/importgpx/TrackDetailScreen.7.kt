package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.TrackPoint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Titled card holding one group of track details; the title is marked as a heading for accessibility.
@Composable
private fun DetailSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    OutlinedCard {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            content()
        }
    }
}

/**
 * label is a string resource id, resolved here.
 */
@Composable
private fun DetailValue(
    label: Int,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = stringResource(label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A null point shows the unavailable text for both the coordinates and the elevation line.
 */
@Composable
private fun Endpoint(
    label: Int,
    point: TrackPoint?,
) {
    DetailValue(
        label = label,
        value = point?.let { stringResource(R.string.detail_coordinates, it.latitude, it.longitude) }
            ?: stringResource(R.string.detail_unavailable),
    )
    Text(elevation(point?.elevation), style = MaterialTheme.typography.bodyMedium)
}

/**
 * Only null counts as missing; an elevation of zero is still formatted as a value.
 */
@Composable
private fun elevation(value: Double?): String =
    value?.let { stringResource(R.string.metric_elevation_value, it) }
        ?: stringResource(R.string.detail_unavailable)

/**
 * Month names are always Italian whatever the device locale, while the time is shifted to the
 * device's current zone. A null instant gives the unavailable text.
 */
@Composable
private fun dateTime(value: Instant?): String = value
    ?.atZone(ZoneId.systemDefault())
    ?.format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm:ss", Locale.ITALIAN))
    ?: stringResource(R.string.detail_unavailable)

@Composable
private fun TrackPreview(detail: TrackDetailUiState, onError: (String) -> Unit) {
    // The same text serves as the section heading and as the map's accessibility label.
    val description = stringResource(R.string.detail_overview)
    val map = detail.map

    DetailSection(description) {
        when {
            // An error outranks a loaded map: unless the resume prompt is showing, the error goes
            // to resumeError and the preview stays a placeholder.
            detail.errorMessage != null && !detail.resumePrompt -> {
                resumeError(detail.errorMessage, onError)
                MapLoadingPlaceholder(
                    stringResource(R.string.detail_map_preview_description),
                    Modifier.fillMaxWidth().height(AppDimens.MapHeight),
                )
            }
            // A null map falls through to the placeholder below, so the preview keeps the same
            // height before the map is ready.
            map != null -> TrackPoiMap(
                filePath = map.filePath,
                rendererVersion = map.rendererVersion,
                points = detail.points,
                completion = detail.completion,
                accessibilityLabel = description,
                modifier = Modifier.fillMaxWidth().height(AppDimens.MapHeight),
                pois = detail.completion.pendingPois,
                overrideCursor = detail.overrideCursor,
                scale = AppDimens.TrackResumeDefaultScale,
                compassEnabled = true,
                useRotatedCursor = false,
                onPlatformEvent = {},
                onError = onError,
            )
            else -> MapLoadingPlaceholder(
                stringResource(R.string.detail_map_preview_description),
                Modifier.fillMaxWidth().height(AppDimens.MapHeight),
            )
        }
    }
}
