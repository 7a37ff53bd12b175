package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation
import com.galvitra.ui.components.RecordingIndicator
import com.galvitra.ui.components.StopNavigationButton

@Composable
private fun NavigationToolbar(
    state: NavigationUiState,
    landscape: Boolean,
    onBack: () -> Unit,
    onOrientation: (MapOrientation) -> Unit,
    onAppearance: (MapAppearance) -> Unit,
    onStop: () -> Unit,
    onDetails: () -> Unit,
) {
    Surface(tonalElevation = 2.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Matches the row's 48dp minimum height.
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Text("\u2190", style = MaterialTheme.typography.titleLarge)
            }
            // Falls back from track name to session title to the generic string; weight(1f) gives
            // the title only the width left after the fixed-size items, so a long name ellipsizes
            // on one line instead of pushing the buttons off.
            Text(
                text = state.track?.name
                    ?: state.session.title
                    ?: stringResource(R.string.navigation_title),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            GpsStatus(
                state.location,
                onClick = onDetails,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .widthIn(max = 128.dp),
            )
            if (state.recording.active) {
                RecordingIndicator()
            }
            MapViewSelector(
                orientation = state.mapOrientation,
                onOrientation = onOrientation,
                // Appearance can only be chosen for vector tile maps.
                appearance = if (state.map?.header?.isVector == true) state.mapAppearance else null,
                onAppearance = onAppearance,
            )
            // The stop button joins the toolbar only in landscape and only while the session is
            // running.
            if (landscape && state.session.isRunning()) {
                StopNavigationButton(onStop, Modifier, true)
            }
        }
    }
}

@Composable
private fun NavigationMap(
    state: NavigationUiState,
    onChooseMap: () -> Unit,
    onToggleFollow: () -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onUserZoomChanged: (Double) -> Unit,
    onManualCameraMove: () -> Unit,
    onRenderError: (String) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier,
    landscape: Boolean,
) {
    val selectedMap = state.map
    val density = LocalDensity.current
    // These three heights start at 0 and are remembered so they survive recomposition; the content
    // function reads and writes them through the accessors below.
    val hudHeight = remember { mutableIntStateOf(0) }
    val controlsHeight = remember { mutableIntStateOf(0) }
    val attributionHeight = remember { mutableIntStateOf(0) }

    // The BoxWithConstraints scope is passed as the last argument so the content can read the
    // available constraints.
    BoxWithConstraints(modifier) { navigationMapContent(landscape, state, selectedMap, density, onManualCameraMove, onRenderError, onUserZoomChanged, onZoomIn, onZoomOut, onToggleFollow, controlsHeight, hudHeight, attributionHeight, onChooseMap, onDetails, this) }
}

/**
 * Reading intValue during composition subscribes the caller, so writing a new height through the
 * setter triggers recomposition of readers.
 */
private fun navigationMapHudHeight(hudHeight: MutableIntState): Int = hudHeight.intValue

private fun setNavigationMapHudHeight(hudHeight: MutableIntState, value: Int) {
    hudHeight.intValue = value
}

private fun navigationMapControlsHeight(controlsHeight: MutableIntState): Int = controlsHeight.intValue

private fun setNavigationMapControlsHeight(controlsHeight: MutableIntState, value: Int) {
    controlsHeight.intValue = value
}

private fun navigationMapAttributionHeight(attributionHeight: MutableIntState): Int = attributionHeight.intValue

private fun setNavigationMapAttributionHeight(attributionHeight: MutableIntState, value: Int) {
    attributionHeight.intValue = value
}
