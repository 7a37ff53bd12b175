package com.galvitra.ui.navigation

import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.data.maps.OfflineMap
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.map.MapView
import com.galvitra.ui.map.ViewportPadding
import com.galvitra.ui.map.navigationMapPalette
import com.galvitra.ui.theme.LocalNavigatorPalette
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors

/**
 * Map surface of the navigation screen: loading and empty states, the portrait HUD or the
 * landscape cue, zoom controls and the map attribution badge. The measured sizes of the
 * overlays are fed back into the map's viewport padding.
 */
@Composable
private fun NavigationMap(
    state: NavigationUiState,
    selectedMap: OfflineMap?,
    landscape: Boolean,
    onManualCameraMove: () -> Unit,
    onUserZoomChanged: (Float) -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onToggleFollow: () -> Unit,
    onChooseMap: () -> Unit,
    onMapRenderError: (Throwable) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Overlay heights in pixels, reported by onSizeChanged. They start at 0, so the first frame
    // pads the viewport without the overlays. Each measured change recomposes and passes a new
    // ViewportPadding to the map.
    var hudHeight by remember { mutableIntStateOf(0) }
    var controlsHeight by remember { mutableIntStateOf(0) }
    var attributionHeight by remember { mutableIntStateOf(0) }

    BoxWithConstraints(modifier = modifier) {
        // Portrait puts the HUD on top and needs no start inset. Landscape reserves the
        // start edge for the persistent cue.
        val cueVisible = landscape &&
            !state.isFreeRecording &&
            state.session.status == SessionStatus.ACTIVE &&
            state.track != null
        val portraitHudVisible = !landscape && !state.isFreeRecording && state.track != null
        // Computed even when the cue is hidden, because cueVisible gates every use of it.
        val cueSize = landscapeManeuverSize(maxWidth, maxHeight)

        // Recomputed only when the attribution string changes. The HTML is reduced to plain text,
        // and a null attribution becomes empty, which hides the badge below.
        val attributionText = remember(selectedMap?.attribution) {
            selectedMap?.attribution
                ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }
                .orEmpty()
        }
        // Landscape puts the controls at TopEnd, so they set the top inset. Portrait uses the HUD
        // height instead. At density 2.0 with controls 200 px tall, the landscape top inset is 200
        // + 32 = 232 px.
        val topInset = if (landscape) {
            controlsHeight + with(density) { 16.dp.toPx() }.toDouble()
        } else {
            (if (portraitHudVisible) hudHeight else 0) + with(density) { 20.dp.toPx() }.toDouble()
        }
        // Landscape counts the attribution badge, which sits at BottomEnd. Portrait counts the
        // controls, which sit there instead. The portrait badge at BottomStart is never added.
        val bottomInset = if (landscape) {
            (if (attributionText.isNotBlank()) attributionHeight else 0) +
                with(density) { 12.dp.toPx() }.toDouble()
        } else {
            with(density) { 16.dp.toPx() }.toDouble() + controlsHeight
        }
        // The start inset is the cue's width plus a 16 dp gap. It is only applied while the cue is
        // shown, so it stays 0.0 in portrait.
        val startInset = with(density) {
            if (cueVisible) (cueSize + 16.dp).toPx().toDouble() else 0.0
        }
        val viewportPadding = ViewportPadding(
            start = startInset,
            top = topInset,
            bottom = bottomInset
        )

        if (state.loading) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text(
                    text = stringResource(R.string.loading_map),
                    modifier = Modifier.padding(16.dp)
                )
            }
            // While loading, neither the map nor any overlay is composed. The measured heights
            // keep their last values until the overlays are measured again.
            return@BoxWithConstraints
        }

        // Without a selected map only the chooser is shown. Past this check selectedMap is
        // non-null.
        if (selectedMap == null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.no_map), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onChooseMap,
                    colors = navigatorButtonColors(),
                    border = navigatorButtonBorder()
                ) {
                    Text(stringResource(R.string.choose_map))
                }
            }
            return@BoxWithConstraints
        }

        // Vector maps take a palette built from the chosen map appearance. Other maps use the
        // theme's map palette.
        val mapPalette = if (selectedMap.header.isVector) {
            navigationMapPalette(state.mapAppearance)
        } else {
            LocalNavigatorPalette.current.map
        }
        // Recreate the map view when another map file is selected.
        key(selectedMap.file.absolutePath) {
            MapView(
                map = selectedMap,
                track = state.track,
                location = state.location.point,
                following = state.isFollowingLocation,
                centerRequestId = state.centerRequestId,
                onManualCameraChange = onManualCameraMove,
                onMapRenderError = onMapRenderError,
                modifier = Modifier.fillMaxSize(),
                orientation = state.mapOrientation,
                zoom = state.userZoom,
                zoomStepCount = state.zoomStepCount,
                onZoomChanged = onUserZoomChanged,
                viewportPadding = viewportPadding,
                trackWindowStartMeters = state.trackOverlayPosition,
                activeRecordingId = state.recording.id,
                activeRecordingChunks = state.recording.chunks,
                mapPalette = mapPalette
            )
        }

        // These overlays are composed after MapView, so they draw on top of it.
        if (portraitHudVisible) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(10.dp)
                    .onSizeChanged { hudHeight = it.height },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The maneuver box needs an active session. The off-track notice is shown whenever
                // the HUD is.
                if (state.session.status == SessionStatus.ACTIVE) {
                    ManeuverBox(state.guidance)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OffTrackNotice(state.offTrack, onDetails = onDetails)
                }
            }
        }

        if (cueVisible) {
            ManeuverBox(
                state = state.guidance,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp),
                compact = true,
                size = cueSize
            )
        }

        MapControls(
            following = state.isFollowingLocation,
            landscape = landscape,
            onZoomIn = onZoomIn,
            onZoomOut = onZoomOut,
            onToggleFollow = onToggleFollow,
            modifier = Modifier
                .align(if (landscape) Alignment.TopEnd else Alignment.BottomEnd)
                .padding(8.dp)
                .onSizeChanged { controlsHeight = it.height }
        )

        if (attributionText.isNotBlank()) {
            // In landscape the cue sits at BottomStart and the badge at BottomEnd. The badge width
            // is capped so the two do not overlap. With maxWidth 300 dp and cueSize 120 dp the
            // limit is min(160, 156) = 156 dp.
            val attributionMaxWidth = if (cueVisible) {
                minOf(160.dp, maxWidth - cueSize - 24.dp)
            } else {
                160.dp
            }
            Surface(
                modifier = Modifier
                    .align(if (landscape) Alignment.BottomEnd else Alignment.BottomStart)
                    .padding(6.dp)
                    .widthIn(max = attributionMaxWidth)
                    .onSizeChanged { attributionHeight = it.height },
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Text(
                    text = attributionText,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
