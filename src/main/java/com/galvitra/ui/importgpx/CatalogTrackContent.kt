/*
 * Renders the card body for one saved track from the track and the shared import UI state. The
 * details column stacks optional labels, the title, distance and any problem text. The session
 * state decides whether the active-navigation label appears for this track. Favourite changes go
 * to FavoriteButton as a remembered FavoriteToggleHandler, which turns a checked state into an
 * onFavorite call with this track's id.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.SavedTrack

// Body of a saved-track card: details column, favourite toggle and an "open" chevron.
internal class CatalogTrackContent(
    private val track: SavedTrack,
    private val ready: Boolean,
    private val onFavorite: (String, Boolean) -> Unit,
    private val state: ImportGpxUiState,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the details all the row width left after the favourite button and
            // the chevron.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Shown only while a session is running and its trackId equals this track's id, so
                // other cards stay unlabelled.
                if (state.session.isRunning && state.session.trackId == track.id) {
                    Text(
                        text = stringResource(R.string.home_navigation_active),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Text(
                    text = track.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // Only tracks saved with ActivityMode.COCKPIT get the origin label.
                if (track.activityMode == ActivityMode.COCKPIT) {
                    Text(
                        text = stringResource(R.string.cockpit_saved_origin),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                val distanceMeters = track.totalDistanceMeters
                // Metres are divided by 1000.0 before formatting, so 12500 m reaches the format as
                // 12.5. A null distance falls back to the unavailable text.
                val distanceText =
                    if (distanceMeters != null) stringResource(R.string.metric_distance_value, distanceMeters / 1000.0) else null
                        ?: stringResource(R.string.detail_unavailable)
                Text(
                    text = distanceText,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The problem line appears only when problem is non-null and uses the theme's
                // error colour.
                track.problem?.let { problem ->
                    Text(
                        text = problem,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            // Keyed on onFavorite and track, so the same handler instance survives recompositions
            // until either of them changes.
            FavoriteButton(track, ready, remember(onFavorite, track) { FavoriteToggleHandler(onFavorite, track) })
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = stringResource(R.string.detail_open),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
