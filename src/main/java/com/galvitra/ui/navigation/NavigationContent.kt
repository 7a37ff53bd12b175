/*
 * Renders the navigation screen with Jetpack Compose. NavigationContent keeps the saveable flags
 * for the details dialog and the stop confirmation, builds one stop request, and passes everything
 * to a layout that chooses portrait or landscape from the available size. The layout stacks a
 * toolbar, status or alert strips, the map area, and then either a bottom metrics panel in
 * portrait or a sidebar in landscape. The map area measures its overlays with onSizeChanged and
 * turns those heights into viewport padding for MapView, so the camera keeps map content clear of
 * the HUD, the controls and the attribution. Data arrives only through NavigationUiState and user
 * actions leave through the callbacks; this file holds only UI-local state such as dialog
 * visibility, menu expansion and measured heights.
 */
package com.galvitra.ui.navigation

import android.app.NotificationManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.galvitra.R
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.components.StopNavigationButton
import com.galvitra.ui.theme.LocalNavigatorPalette
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalDensity
import com.galvitra.ui.components.RecordingIndicator
import android.text.Html
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import com.galvitra.data.maps.OfflineMap
import com.galvitra.ui.map.MapView
import com.galvitra.ui.map.ViewportPadding
import com.galvitra.ui.map.navigationMapPalette
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.semantics.selected
import com.galvitra.domain.model.AppTheme
import com.galvitra.navigation.OffTrackState
import com.galvitra.navigation.OffTrackStatus
import com.galvitra.ui.theme.LocalAppTheme
import androidx.compose.ui.text.font.FontWeight
import com.galvitra.location.LocationState
import com.galvitra.location.LocationStatus
import com.galvitra.navigation.TrackProgress
import androidx.compose.foundation.layout.RowScope

// Main navigation screen: the map container, the details sheet and the stop-navigation confirmation dialog.
@Composable
fun NavigationContent(
    state: NavigationUiState,
    onBack: () -> Unit,
    onChooseMap: () -> Unit,
    onReloadMap: () -> Unit,
    onToggleFollow: () -> Unit,
    onMapOrientation: (MapOrientation) -> Unit,
    onMapAppearance: (MapAppearance) -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onUserZoomChanged: (Double) -> Unit,
    onManualCameraMove: () -> Unit,
    onRenderError: (String) -> Unit,
    onRetryLocation: () -> Unit,
    onLocationSettings: () -> Unit,
    onStopNavigation: () -> Boolean,
) {
    // Saved with rememberSaveable, so an open details dialog survives rotation. Each onDetails
    // lambda below sets it to true and the dialog's onDismiss sets it back to false. Unlike the
    // stop confirmation, it is not keyed on the track, so switching tracks leaves it as it was.
    val showingDetails = rememberSaveable { mutableStateOf(false) }
    // Reset the confirmation whenever a different track is being navigated.
    val confirmingStop = rememberSaveable(state.session.trackId) { mutableStateOf(false) }
    // A recording session stops at once; a running plain session asks for confirmation first.
    val requestStop: () -> Unit = remember(state, confirmingStop, onStopNavigation) {
        {
            // recordingId is checked first, so a session that is both recording and running stops
            // without any dialog. In that branch the Boolean result is ignored and onBack is not
            // called, so the screen stays open. When neither condition holds, the lambda does
            // nothing. Because remember is keyed on state, a new lambda is built for each new
            // state object, and it always reads the current session.
            if (state.session.recordingId != null) {
                onStopNavigation()
            } else if (state.session.isRunning) {
                confirmingStop.value = true
            }
        }
    }
    // Looked up on every recomposition of this screen. It is only asked areNotificationsEnabled(),
    // and the answer decides whether the notifications warning is shown while a session runs.
    val notifications = LocalContext.current.getSystemService(NotificationManager::class.java)!!
    // BoxWithConstraints supplies the receiver scope for navigationContentLayout. That lets the
    // layout read the screen's maxWidth and maxHeight to choose the orientation and size the
    // panels.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        navigationContentLayout(
            state,
            onBack,
            onMapOrientation,
            onMapAppearance,
            requestStop,
            showingDetails,
            notifications,
            onChooseMap,
            onToggleFollow,
            onZoomIn,
            onZoomOut,
            onUserZoomChanged,
            onManualCameraMove,
            onRenderError,
            Modifier.fillMaxSize(),
        )
    }
    // Shown as a dialog while the flag is set. Every close path inside NavigationDetails goes
    // through onDismiss, which clears the flag.
    if (showingDetails.value) {
        NavigationDetails(
            state,
            onChooseMap,
            onReloadMap,
            onRetryLocation,
            onLocationSettings,
            onDismiss = { showingDetails.value = false },
        )
    }
    // The flag alone does not open the dialog; the live session must still be running and not
    // recording. If the session stops, or a recording starts, while the flag is true, the dialog
    // is hidden even though the flag is not cleared.
    if (confirmingStop.value && state.session.isRunning && state.session.recordingId == null) {
        AlertDialog(
            onDismissRequest = { confirmingStop.value = false },
            title = { Text(stringResource(R.string.stop_navigation_confirmation)) },
            confirmButton = {
                Button({
                    // The flag is cleared before onStopNavigation runs, so the dialog closes
                    // whatever the result. onBack runs only when stopping reports true; on false
                    // the user stays on the screen with no dialog.
                    confirmingStop.value = false
                    if (onStopNavigation()) onBack()
                }) { Text(stringResource(R.string.stop_navigation_yes)) }
            },
            dismissButton = { Button({ confirmingStop.value = false }) { Text(stringResource(R.string.stop_navigation_no)) } },
        )
    }
}

/**
 * Largest share of the screen height the portrait metrics panel may take. On an 800 dp tall screen
 * the panel is capped at 240 dp, and the map row gets what remains after the toolbar and status
 * strips.
 */
private const val METRICS_HEIGHT_FRACTION = 0.30f

/**
 * Writing false hides the NavigationDetails dialog on the next recomposition, the same as its
 * onDismiss callback.
 */
private fun hideDetailsSheet(showingDetails: MutableState<Boolean>) {
    showingDetails.value = false
}

/**
 * Writing false removes the stop confirmation dialog on the next recomposition without stopping
 * anything.
 */
private fun clearStopConfirmation(confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
}

// Lays out the toolbar, the map, the status or alert panels, the metrics panel and the landscape sidebar.
@Composable
private fun BoxWithConstraintsScope.navigationContentLayout(
    state: NavigationUiState,
    onBack: () -> Unit,
    onMapOrientation: (MapOrientation) -> Unit,
    onMapAppearance: (MapAppearance) -> Unit,
    requestStop: () -> Unit,
    showingDetails: MutableState<Boolean>,
    notifications: NotificationManager,
    onChooseMap: () -> Unit,
    onToggleFollow: () -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onUserZoomChanged: (Double) -> Unit,
    onManualCameraMove: () -> Unit,
    onRenderError: (String) -> Unit,
    modifier: Modifier,
) {
    // navigationLayout receives the box size as raw dp floats. Its result gives the landscape flag
    // and the sidebar width that every branch below reads.
    val layout = navigationLayout(maxWidth.value, maxHeight.value)
    // Multiplying Dp by the fraction keeps the value in dp. For example, maxHeight 700 dp gives a
    // 210 dp cap.
    val metricsMaxHeight = maxHeight * METRICS_HEIGHT_FRACTION

    // The Column order is the on-screen order from top to bottom. The toolbar and status strips
    // take their natural height, and the map row takes all remaining height through weight(1f).
    Column(modifier = modifier) {
        NavigationToolbar(
            state = state,
            landscape = layout.landscape,
            onBack = onBack,
            onOrientation = onMapOrientation,
            onAppearance = onMapAppearance,
            onStop = requestStop,
            onDetails = { showingDetails.value = true },
        )

        // Portrait shows a status line that contains the stop button, followed by the alerts.
        // Landscape shows only the alerts here, because the toolbar carries the stop button in
        // that orientation. Both branches show the notifications warning only while a session is
        // running.
        if (!layout.landscape) {
            PortraitStatus(
                state = state,
                onStop = requestStop,
                onDetails = { showingDetails.value = true },
                notificationsDisabled = state.session.isRunning && !notifications.areNotificationsEnabled(),
            )
        } else {
            NavigationAlerts(
                state = state,
                onDetails = { showingDetails.value = true },
                notificationsDisabled = state.session.isRunning && !notifications.areNotificationsEnabled(),
            )
        }

        // The map column uses weight(1f), so it takes whatever width the fixed-width landscape
        // sidebar leaves. In portrait there is no sidebar, so the map spans the full width.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                NavigationMap(
                    state = state,
                    onChooseMap = onChooseMap,
                    onToggleFollow = onToggleFollow,
                    onZoomIn = onZoomIn,
                    onZoomOut = onZoomOut,
                    onUserZoomChanged = onUserZoomChanged,
                    onManualCameraMove = onManualCameraMove,
                    onRenderError = onRenderError,
                    onDetails = { showingDetails.value = true },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    landscape = layout.landscape,
                )
                if (!layout.landscape) {
                    // heightIn(max) lets the panel shrink to fit its content but never grow past
                    // the fraction cap. The panel's inner Column scrolls when its content is
                    // taller than that cap.
                    MetricsPanel(state, Modifier.fillMaxWidth().heightIn(max = metricsMaxHeight))
                }
            }
            if (layout.landscape) {
                // The sidebar width comes from the layout result, converted from a raw float to
                // dp. fillMaxHeight makes it span the whole map row.
                LandscapePanel(state, Modifier.width(layout.sidebarWidthDp.dp).fillMaxHeight())
            }
        }
    }
}

/**
 * Confirm action for a caller-owned confirmation flag. It clears the flag first so the
 * confirmation closes in every case. The 48 dp minimum height keeps a full-size touch target.
 */
@Composable
fun ConfirmStopButton(
    confirmingStop: MutableState<Boolean>,
    onStopNavigation: () -> Boolean,
    onBack: () -> Unit
) {
    TextButton(
        onClick = {
            confirmingStop.value = false
            // Leave the screen only when stopping succeeded.
            if (onStopNavigation()) onBack()
        },
        modifier = Modifier
            .heightIn(min = 48.dp)
    ) {
        Text(stringResource(R.string.stop_navigation_yes))
    }
}

/**
 * Only clears the caller's confirmation flag and never calls a stop callback, so the session keeps
 * running.
 */
@Composable
fun CancelButton(confirmingStop: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmingStop.value = false },
        modifier = Modifier
            .heightIn(min = 48.dp)
    ) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
private fun PortraitStatus(
    state: NavigationUiState,
    onStop: () -> Unit,
    onDetails: () -> Unit,
    notificationsDisabled: Boolean
) {
    // A status strip with light elevation. It is used only in portrait, where the toolbar has no
    // stop button.
    Surface(tonalElevation = 1.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An ACTIVE session without a trackId is shown as an active recording, and one with a
            // track as active navigation. Any status other than ACTIVE, STARTING or INTERRUPTED
            // falls back to the explore-mode text.
            val statusRes = when (state.session.status) {
                SessionStatus.ACTIVE -> if (state.session.trackId == null) {
                    R.string.recording_active_status
                } else {
                    R.string.navigation_active
                }
                SessionStatus.STARTING -> R.string.navigation_starting
                SessionStatus.INTERRUPTED -> R.string.resume_from_home
                else -> R.string.explore_mode
            }
            Text(
                stringResource(statusRes),
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium
            )
            // The stop button appears only while the session runs. It calls the stop request,
            // which either stops a recording at once or opens the confirmation.
            if (state.session.isRunning) StopNavigationButton(onStop)
        }
    }
    // Alerts are drawn below the status surface, outside it, so each warning stacks as its own
    // full-width strip.
    NavigationAlerts(state, onDetails, notificationsDisabled)
}

@Composable
private fun NavigationAlerts(
    state: NavigationUiState,
    onDetails: () -> Unit,
    notificationsDisabled: Boolean
) {
    // The warning flag is computed by the caller, so this strip stays hidden when no session is
    // running, even if notifications are off.
    if (notificationsDisabled) {
        Surface(
            onClick = onDetails,
            color = LocalNavigatorPalette.current.warning,
            contentColor = Color.White
        ) {
            Text(
                text = stringResource(R.string.notifications_disabled),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Only one error is shown: the first non-null value in this order. For example, with
    // state.error null and both trackError and session.error set, only trackError appears here.
    // The details dialog lists the first three sources separately.
    val alert = state.error ?: state.trackError ?: state.session.error ?: state.recording.error
    if (alert != null) {
        Surface(
            onClick = onDetails,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        ) {
            // Capped at two lines with an ellipsis. Tapping the strip opens the details dialog,
            // which shows the same message from the first three sources in full.
            Text(
                text = alert,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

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
    // The toolbar row has a 48 dp minimum height. The title has weight(1f), so it is measured
    // after the fixed-size items and absorbs any width squeeze.
    Surface(tonalElevation = 2.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Text("\u2190", style = MaterialTheme.typography.titleLarge)
            }
            // Title fallback order: the loaded track's name, then the session title, then the
            // generic navigation title.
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
            // The GPS chip is capped at 128 dp wide, so a long status label ellipsizes instead of
            // pushing the other toolbar items. Tapping it opens the details dialog.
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
            // Passing null as appearance makes the selector drop its appearance section. That
            // happens for raster maps and when no map is loaded.
            MapViewSelector(
                orientation = state.mapOrientation,
                onOrientation = onOrientation,
                // Appearance can only be chosen for vector tile maps.
                appearance = if (state.map?.header?.isVector == true) state.mapAppearance else null,
                onAppearance = onAppearance,
            )
            // The landscape layout has no status strip, so the running session's stop button sits
            // in the toolbar instead.
            if (landscape && state.session.isRunning) {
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
    // This outer overload wraps the drawing overload in a BoxWithConstraints that carries the
    // caller's weight modifier. The drawing overload, told apart by its OfflineMap? second
    // parameter, does all the drawing and measuring.
    val selectedMap = state.map
    val density = LocalDensity.current
    // These three heights start at 0 and are remembered so they survive recomposition; the
    // accessors below read and write them.
    val hudHeight = remember { mutableIntStateOf(0) }
    val controlsHeight = remember { mutableIntStateOf(0) }
    val attributionHeight = remember { mutableIntStateOf(0) }

    // The map surface fills this box and measures its own overlays and constraints.
    BoxWithConstraints(modifier) { NavigationMap(state, selectedMap, landscape, onManualCameraMove, onUserZoomChanged, onZoomIn, onZoomOut, onToggleFollow, onChooseMap, onRenderError, onDetails, Modifier.fillMaxSize()) }
}

/**
 * Returns the current height in pixels. When it is read during composition, Compose records the
 * read, so a later write recomposes the reader.
 */
private fun navigationMapHudHeight(hudHeight: MutableIntState): Int = hudHeight.intValue

/**
 * Writing intValue notifies every reader of this state, which schedules its recomposition.
 */
private fun setNavigationMapHudHeight(hudHeight: MutableIntState, value: Int) {
    hudHeight.intValue = value
}

/**
 * Same read pattern as the HUD height accessor, for the map controls height.
 */
private fun navigationMapControlsHeight(controlsHeight: MutableIntState): Int = controlsHeight.intValue

private fun setNavigationMapControlsHeight(controlsHeight: MutableIntState, value: Int) {
    controlsHeight.intValue = value
}

/**
 * Same read pattern as the HUD height accessor, for the attribution badge height.
 */
private fun navigationMapAttributionHeight(attributionHeight: MutableIntState): Int = attributionHeight.intValue

private fun setNavigationMapAttributionHeight(attributionHeight: MutableIntState, value: Int) {
    attributionHeight.intValue = value
}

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
    onUserZoomChanged: (Double) -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onToggleFollow: () -> Unit,
    onChooseMap: () -> Unit,
    onMapRenderError: (String) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Measured overlay heights in pixels. They start at 0, so the first frame pads only by the
    // fixed dp margins. After layout, the onSizeChanged callbacks below write the real sizes, and
    // the recomposition that follows recomputes the viewport padding.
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
        // The portrait HUD appears in any session status once a track is loaded outside free
        // recording. The maneuver box inside it is added only when the session is ACTIVE, while
        // the off-track notice is always included.
        val portraitHudVisible = !landscape && !state.isFreeRecording && state.track != null
        // Computed from this box's size in dp, so the landscape cue scales with the map area, not
        // the whole screen.
        val cueSize = landscapeManeuverSize(maxWidth.value, maxHeight.value).dp

        // Parsed once per attribution string. Html.fromHtml with legacy mode turns the markup into
        // plain text. A null attribution becomes an empty string, which hides the badge and drops
        // its height from the landscape bottom inset.
        val attributionText = remember(selectedMap?.attribution) {
            selectedMap?.attribution
                ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }
                .orEmpty()
        }
        // Landscape puts the controls at TopEnd, so the top inset is their height plus 16 dp. For
        // example, 300 px at density 2 gives 300 + 32 = 332 px. Portrait uses the HUD height, if
        // the HUD is visible, plus 20 dp. For example, a 180 px HUD at density 2.5 gives 180 + 50
        // = 230 px.
        val topInset = if (landscape) {
            controlsHeight + with(density) { 16.dp.toPx() }.toDouble()
        } else {
            (if (portraitHudVisible) hudHeight else 0) + with(density) { 20.dp.toPx() }.toDouble()
        }
        // Landscape reserves the attribution height plus 12 dp at the bottom. Portrait puts the
        // controls at BottomEnd and reserves their height plus 16 dp. The portrait attribution
        // height is never added.
        val bottomInset = if (landscape) {
            (if (attributionText.isNotBlank()) attributionHeight else 0) +
                with(density) { 12.dp.toPx() }.toDouble()
        } else {
            with(density) { 16.dp.toPx() }.toDouble() + controlsHeight
        }
        // Only the visible landscape cue needs a start inset: its size plus 16 dp. For example, a
        // 120 dp cue at density 2 gives (120 + 16) × 2 = 272 px. Otherwise the inset is 0.
        val startInset = with(density) {
            if (cueVisible) (cueSize + 16.dp).toPx().toDouble() else 0.0
        }
        val viewportPadding = ViewportPadding(
            left = startInset,
            top = topInset,
            bottom = bottomInset
        )

        // While loading, a spinner replaces the map and all overlays, and the insets computed
        // above are not used. The measured heights keep their last values until the overlays are
        // measured again.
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
            return@BoxWithConstraints
        }

        // With no map selected, only a prompt and the choose-map button are shown. verticalScroll
        // keeps the button reachable when the box is very short.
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

        // Vector maps follow the chosen light or dark appearance, while raster maps use the theme
        // palette's map colors. This matches the toolbar, which offers the appearance choice only
        // for vector maps.
        val mapPalette = if (selectedMap.header.isVector) {
            navigationMapPalette(state.mapAppearance)
        } else {
            LocalNavigatorPalette.current.map
        }
        // Recreate the map view when another map file is selected.
        key(selectedMap.file.absolutePath) {
            // overlayInsets receives the padding derived from the measured overlays. It changes
            // each time an overlay reports a new size, which lets MapView keep the track and
            // location clear of the HUD, the controls and the attribution.
            MapView(
                offlineMap = selectedMap,
                track = state.track,
                location = state.location.point,
                followEnabled = state.isFollowingLocation,
                centerRequestId = state.centerRequestId,
                onManualCameraMove = onManualCameraMove,
                onError = onMapRenderError,
                modifier = Modifier.fillMaxSize(),
                orientation = state.mapOrientation,
                userZoom = state.userZoom,
                zoomStepCount = state.zoomStepCount,
                onUserZoomChanged = onUserZoomChanged,
                overlayInsets = viewportPadding,
                trackOverlayPosition = state.trackOverlayPosition,
                recordingId = state.recording.id,
                recordingChunks = state.recording.chunks,
                colors = mapPalette
            )
        }

        // padding comes before onSizeChanged in the modifier chain, so hudHeight excludes the 10
        // dp margins. The extra 20 dp in the portrait top inset equals the top and bottom margins
        // together.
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
                if (state.session.status == SessionStatus.ACTIVE) {
                    ManeuverBox(state.guidance)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // OffTrackNotice draws nothing unless the status is OFF_TRACK or CHECKING, so
                    // this column can be empty. The row's height then depends on the maneuver box
                    // alone.
                    OffTrackNotice(state.offTrack, onDetails = onDetails)
                }
            }
        }

        // The landscape cue sits at BottomStart at the computed size. The start inset above
        // reserves its width plus 16 dp, so the map keeps content to its right.
        if (cueVisible) {
            ManeuverBox(
                guidance = state.guidance,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp),
                prominent = true,
                boxSize = cueSize
            )
        }

        // Controls go to TopEnd in landscape and BottomEnd in portrait, which is why the top inset
        // counts them in one orientation and the bottom inset in the other. onSizeChanged follows
        // the 8 dp padding, so the added 16 dp equals both margins.
        MapControls(
            followEnabled = state.isFollowingLocation,
            landscape = landscape,
            onZoomIn = onZoomIn,
            onZoomOut = onZoomOut,
            onToggleFollow = onToggleFollow,
            modifier = Modifier
                .align(if (landscape) Alignment.TopEnd else Alignment.BottomEnd)
                .padding(8.dp)
                .onSizeChanged { controlsHeight = it.height }
        )

        // The badge is capped at 160 dp wide. With the cue visible, the cap also leaves room for
        // the cue plus 24 dp. For example, maxWidth 280 dp and a 120 dp cue give min(160, 136) =
        // 136 dp. The 12 dp in the landscape bottom inset equals the badge's two 6 dp margins.
        if (attributionText.isNotBlank()) {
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

/**
 * Shows the given string as it is, without the HTML conversion that NavigationMap applies to map
 * attributions.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun AttributionText(attribution: String) {
    Text(
        text = attribution,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun MapViewSelector(
    orientation: MapOrientation,
    onOrientation: (MapOrientation) -> Unit,
    appearance: MapAppearance?,
    onAppearance: (MapAppearance) -> Unit,
) {
    // Kept with remember, not rememberSaveable, so an open menu closes after a configuration
    // change.
    var expanded by remember { mutableStateOf(false) }
    val palette = LocalNavigatorPalette.current
    // Any orientation other than NORTH_UP is labelled as course up.
    val orientationLabel =
        stringResource(
            if (orientation == MapOrientation.NORTH_UP) {
                R.string.map_north_up
            } else {
                R.string.map_course_up
            },
        )
    // Screen readers read this description instead of the icon. It names the orientation and, for
    // vector maps, the current appearance.
    val buttonDescription =
        if (appearance == null) {
            stringResource(R.string.map_view_description, orientationLabel)
        } else {
            stringResource(
                R.string.map_view_appearance_description,
                orientationLabel,
                stringResource(appearance.labelResource),
            )
        }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier =
                Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = buttonDescription },
            shape = RoundedCornerShape(12.dp),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    containerColor = palette.viewBackground,
                    contentColor = palette.onView,
                ),
            border = BorderStroke(1.dp, palette.selectionBorder),
        ) {
            // The button itself is described through its semantics.
            Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One item per MapOrientation entry, in declaration order. North up uses the short
            // label, and every other entry uses the course-up text. Each click reports the mode
            // and closes the menu.
            MapOrientation.entries.forEach { mode ->
                val label =
                    stringResource(
                        if (mode == MapOrientation.NORTH_UP) {
                            R.string.map_north_short
                        } else {
                            R.string.map_course_up
                        },
                    )
                MapViewMenuItem(
                    label = label,
                    active = orientation == mode,
                    onClick = {
                        onOrientation(mode)
                        expanded = false
                    },
                )
            }
            // The appearance section, with its divider, is added only when the toolbar passed a
            // non-null appearance.
            if (appearance != null) {
                HorizontalDivider()
                MapAppearance.entries.forEach { mode ->
                    MapViewMenuItem(
                        label = stringResource(mode.labelResource),
                        active = appearance == mode,
                        useMapAccent = true,
                        onClick = {
                            onAppearance(mode)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * An exhaustive when over MapAppearance: adding an entry stops compilation here until it gets a
 * label.
 */
private val MapAppearance.labelResource: Int
    get() = when (this) {
        MapAppearance.LIGHT -> R.string.map_appearance_light
        MapAppearance.DARK -> R.string.map_appearance_dark
    }

@Composable
private fun MapViewMenuItem(
    label: String,
    active: Boolean,
    useMapAccent: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val isSoftTheme = LocalAppTheme.current == AppTheme.SOFT
    val isSelectedMapAppearance = active && useMapAccent
    // An inactive item is transparent, and an active orientation item uses primaryContainer. An
    // active appearance item uses secondaryContainer in the SOFT theme and secondary in all
    // others.
    val containerColor = when {
        !active -> Color.Transparent
        !useMapAccent -> colors.primaryContainer
        isSoftTheme -> colors.secondaryContainer
        else -> colors.secondary
    }
    // Paired with the container choice above. This color is applied only to the text of the
    // selected appearance item and to the check mark of appearance items.
    val contentColor = if (isSoftTheme) {
        colors.onSecondaryContainer
    } else {
        colors.onSecondary
    }
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = if (isSelectedMapAppearance) {
                    contentColor
                } else {
                    Color.Unspecified
                },
            )
        },
        onClick = onClick,
        modifier = Modifier
            .background(containerColor)
            .then(
                if (isSelectedMapAppearance && isSoftTheme) {
                    // The border is drawn only for the selected appearance item in the SOFT theme.
                    Modifier.border(1.dp, LocalNavigatorPalette.current.selectionBorder)
                } else {
                    Modifier
                },
            )
            .semantics { selected = active },
        trailingIcon = {
            if (active) {
                // The check mark appears only for the active item. Orientation items tint it
                // primary, and appearance items use the content color picked above.
                Text(
                    text = "✓",
                    color = if (useMapAccent) contentColor else colors.primary,
                )
            }
        },
    )
}

@Composable
private fun OffTrackNotice(state: OffTrackState, onDetails: () -> Unit) {
    // ON_TRACK and UNAVAILABLE return early, so the HUD shows nothing for them.
    if (state.status != OffTrackStatus.OFF_TRACK && state.status != OffTrackStatus.CHECKING) return
    // A confirmed OFF_TRACK uses the error container, and CHECKING uses the warning color. Both
    // draw their text in white.
    val confirmed = state.status == OffTrackStatus.OFF_TRACK
    val palette = LocalNavigatorPalette.current
    Surface(
        onClick = onDetails,
        modifier = Modifier.widthIn(max = 280.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (confirmed) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            palette.warning
        },
        contentColor = Color.White,
        tonalElevation = 3.dp,
    ) {
        OffTrackNoticeContent(state)
    }
}

@Composable
private fun OffTrackNoticeContent(
    state: OffTrackState
) {
    // A null distance shows the status line only.
    val distance = state.distanceMeters
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(offTrackMessage(state.status)), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        if (distance != null) {
            Text(distanceFromTrackText(distance), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun distanceFromTrackText(distance: Double): String {
    // Below 1000 m the metre string receives the raw value. For example, 850.0 is passed as 850.0,
    // and 2350.0 goes to the kilometre string as 2.35.
    return if (distance < 1_000.0) {
        stringResource(R.string.off_track_distance_meters, distance)
    } else {
        stringResource(R.string.off_track_distance_kilometers, distance / 1_000.0)
    }
}

/**
 * An exhaustive when over OffTrackStatus, so a new status fails to compile until it gets a
 * message.
 */
private fun offTrackMessage(status: OffTrackStatus): Int =
    when (status) {
        OffTrackStatus.ON_TRACK -> R.string.off_track_on_route
        OffTrackStatus.OFF_TRACK -> R.string.off_track_alert
        OffTrackStatus.UNAVAILABLE -> R.string.off_track_unavailable
        OffTrackStatus.CHECKING -> R.string.off_track_checking
    }

// The status line for the location provider; an active provider reads as GPS active.
private fun locationMessage(status: LocationStatus): Int =
    when (status) {
        // ACTIVE maps to the same string that GpsStatus shows for an active fix without accuracy.
        LocationStatus.STOPPED -> R.string.location_stopped
        LocationStatus.WAITING -> R.string.location_waiting
        LocationStatus.ACTIVE -> R.string.gps_status_active
        LocationStatus.UNAVAILABLE -> R.string.location_unavailable
        LocationStatus.DISABLED -> R.string.location_disabled
        LocationStatus.DENIED -> R.string.location_denied
        LocationStatus.ERROR -> R.string.location_error
    }

@Composable
private fun GpsStatus(
    location: LocationState,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // The chip treats a present point as active regardless of the provider status. For example,
    // status WAITING with a point still set is shown in the active color.
    val palette = LocalNavigatorPalette.current
    val point = location.point
    val accuracy = point?.accuracyMeters
    val status = location.status
    val active = point != null
    // Without a point, DENIED, DISABLED and ERROR use the danger color. STOPPED, WAITING and
    // UNAVAILABLE use the warning color, as does ACTIVE with no point yet.
    val color =
        when {
            active -> palette.gpsActive
            status == LocationStatus.DENIED || status == LocationStatus.DISABLED || status == LocationStatus.ERROR -> palette.danger
            else -> palette.warning
        }
    // With a fix, the label shows the accuracy when it is known and the plain active text
    // otherwise. Without a fix, it uses the provider status message.
    val fullLabel =
        when {
            active && accuracy != null -> stringResource(R.string.gps_status_accuracy, accuracy)
            active -> stringResource(R.string.gps_status_active)
            else -> stringResource(locationMessage(status))
        }
    // When active, the chip reuses the full label. Otherwise it uses a short per-status label,
    // where the else branch covers WAITING and ACTIVE-without-point.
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
    // Free recording has no track progress, so it swaps in the recording metrics and skips
    // everything below.
    if (state.isFreeRecording) {
        FreeRecordingMetrics(state, modifier)
        return
    }
    // Each distance is paired with its label. A null progress makes all three cells show the
    // unavailable text.
    val progress = state.progress
    val unavailable = stringResource(R.string.metric_unavailable)
    val metrics =
        listOf(
            stringResource(R.string.metric_total_label) to progress?.totalDistanceMeters,
            stringResource(R.string.metric_travelled_label) to progress?.travelledDistanceMeters,
            stringResource(R.string.metric_remaining_label) to progress?.remainingDistanceMeters
        )
    // Speed and altitude come from the latest fix, and both are null when there is no point.
    val speed = state.location.point?.speedMetersPerSecond
    val altitude = state.location.point?.elevationMeters
    Surface(
        modifier = modifier,
        tonalElevation = 2.dp,
        shadowElevation = 0.dp
    ) {
        // The inner overload receives a plain Modifier. The height cap and elevation stay on this
        // outer surface, which contains the scrolling content.
        MetricsPanel(state, progress, metrics, unavailable, speed, altitude, Modifier)
    }
}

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
                // Each distance cell takes an equal third of the row through weight(1f). For
                // example, 12345 m is passed to the format string as 12.345.
                for ((label, value) in distances) {
                    // Distances are in metres, shown in kilometres
                    val formatted = value?.let {
                        stringResource(R.string.metric_distance_value, it / 1000.0)
                    } ?: unavailable
                    MetricCell(label, formatted, Modifier.weight(1f))
                }
            }
            // The arrival estimate appears only while the session is ACTIVE, using the platform
            // context to format it.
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
                        // For example, 10 m/s is passed to the format string as 36 km/h.
                        stringResource(R.string.metric_speed_value, it * 3.6f)
                    } ?: unavailable,
                    modifier = Modifier.weight(1f)
                )
                MetricCell(
                    label = stringResource(R.string.metric_elevation_label),
                    value = altitude?.let {
                        stringResource(R.string.metric_elevation_value, it)
                    } ?: unavailable,
                    modifier = Modifier.weight(1f)
                )
            }
            // The note appears only when progress exists and a fix exists but no travelled
            // distance could be computed. With no fix or no progress, the cells alone show
            // unavailable.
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
    // Wraps the content in an elevated surface and resolves the unavailable text once for every
    // cell.
    val unavailable = stringResource(R.string.metric_unavailable)
    Surface(modifier = modifier, tonalElevation = 2.dp) {
        FreeRecordingMetrics(state, unavailable)
    }
}

/**
 * Content without a surface, so the caller chooses the container.
 */
@Composable
internal fun FreeRecordingMetrics(state: NavigationUiState, unavailable: String) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The recording distance is non-null here and is shown in kilometres. For example,
            // 4200 m is passed as 4.2.
            MetricCell(
                stringResource(R.string.metric_travelled_tile_label),
                stringResource(R.string.metric_distance_value, state.recording.distanceMeters / 1000.0),
                Modifier.weight(1f),
            )
            // recordingElapsedText can return null, in which case the unavailable text is shown.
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
            // takeIf(Double::isFinite) turns NaN or infinite elevations into the unavailable text.
            MetricCell(
                stringResource(R.string.metric_elevation_label),
                state.location.point?.elevationMeters?.takeIf(Double::isFinite)
                    ?.let { stringResource(R.string.metric_elevation_value, it) }
                    ?: unavailable,
                Modifier.weight(1f),
            )
        }
        // The inner number string is formatted first and then placed into the maximum-speed
        // sentence. A non-finite or negative maximum shows the unavailable text. For example, 5
        // m/s becomes 18 km/h.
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

// A small label above a metric value; prominent values use the larger title style.
@Composable
private fun MetricCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    prominent: Boolean = false
) {
    // The label sits above the value. The value may wrap to two lines before it ellipsizes.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold,
            style = if (prominent) {
                // Prominent cells use the larger title style, and all others use titleMedium.
                MaterialTheme.typography.titleLarge
            } else {
                MaterialTheme.typography.titleMedium
            }
        )
    }
}

// Dialog with the navigation details: map, track, session, progress, off-track and location.
@Composable
private fun NavigationDetails(
    state: NavigationUiState,
    onChooseMap: () -> Unit,
    onReloadMap: () -> Unit,
    onRetryLocation: () -> Unit,
    onLocationSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This is looked up again on every recomposition and handed on unchanged to the details
    // content.
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    // Tapping outside, pressing back and the close button all call onDismiss, so every way of
    // closing has the same result.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close_details))
            }
        },
        title = { Text(stringResource(R.string.navigation_details_title)) },
        text = {
            NavigationDetailsContent(
                state = state,
                notifications = notifications,
                onDismiss = onDismiss,
                onChooseMap = onChooseMap,
                onReloadMap = onReloadMap,
                onRetryLocation = onRetryLocation,
                onLocationSettings = onLocationSettings
            )
        }
    )
}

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
    // Button label slots are typed as RowScope content lambdas and passed as each button's content
    // argument.
    val chooseMapLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.choose_map)) }
    val reloadMapLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.reload_map)) }
    val retryLocationLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry_location)) }
    val locationSettingsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.location_settings)) }
    // The body is capped at 440 dp and scrolls, so the dialog stays bounded on short screens.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = state.map?.name ?: stringResource(R.string.no_map))
        if (state.session.isRunning && !notifications.areNotificationsEnabled()) {
            Text(stringResource(R.string.notifications_disabled), style = MaterialTheme.typography.bodySmall)
        }
        // onDismiss runs before the map action, so the dialog closes first. Both map buttons are
        // disabled while a map is loading.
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
        // Uses the same mapping as PortraitStatus, so the dialog and the status strip show the
        // same session text.
        val sessionLabel = when (state.session.status) {
            SessionStatus.ACTIVE -> if (state.session.trackId == null) R.string.recording_active_status else R.string.navigation_active
            SessionStatus.STARTING -> R.string.navigation_starting
            SessionStatus.INTERRUPTED -> R.string.resume_from_home
            else -> R.string.explore_mode
        }
        Text(text = stringResource(sessionLabel))
        if (state.session.status == SessionStatus.ACTIVE) {
            val arrivalContext = LocalContext.current
            Text(text = arrivalEstimateText(arrivalContext, state.arrival))
            // The reference speed is stored in m/s and converted to km/h as a Double. For example,
            // 1.5 becomes 5.4.
            state.arrival.referenceSpeedMetersPerSecond?.let { speed ->
                Text(stringResource(R.string.arrival_reference_speed, speed * 3.6), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The progress and off-track lines appear only when a track is loaded.
        if (state.track != null) {
            val unavailable = stringResource(R.string.metric_unavailable)
            val total = state.progress?.totalDistanceMeters
            MetricCell(stringResource(R.string.metric_total_label), total?.let { stringResource(R.string.metric_distance_value, it / 1_000.0) }
                ?: unavailable)
            val travelled = state.progress?.travelledDistanceMeters
            MetricCell(stringResource(R.string.metric_travelled_label), travelled?.let { stringResource(R.string.metric_distance_value, it / 1_000.0) }
                ?: unavailable)
            // The same condition as in the metrics panel. It explains an unavailable travelled
            // distance while both a fix and progress exist.
            if (state.progress != null && state.location.point != null && state.progress.travelledDistanceMeters == null) {
                Text(stringResource(R.string.progress_not_available), style = MaterialTheme.typography.bodySmall)
            }
            // Unlike the map notice, this line is shown for every status, including ON_TRACK and
            // UNAVAILABLE.
            Text(stringResource(offTrackMessage(state.offTrack.status)))
            state.offTrack.distanceMeters?.let { Text(distanceFromTrackText(it)) }
        }
        HorizontalDivider()
        // The provider status line is shown whether or not a point is present.
        Text(text = stringResource(locationMessage(state.location.status)))
        val point = state.location.point
        if (point != null) {
            Text(stringResource(R.string.location_coordinates, point.latitude, point.longitude))
            // A note is added when the provider reports only approximate location.
            if (!state.location.precise) {
                Text(stringResource(R.string.location_approximate))
            }
            point.accuracyMeters?.let { Text(stringResource(R.string.location_accuracy, it)) }
            point.bearingDegrees?.let { Text(stringResource(R.string.location_movement_bearing, it)) }
            val elevation = point.elevationMeters?.let { stringResource(R.string.metric_elevation_value, it) }
                ?: stringResource(R.string.metric_unavailable)
            MetricCell(stringResource(R.string.metric_elevation_label), elevation)
        } else {
            TextButton(onClick = onRetryLocation, content = retryLocationLabel)
            if (state.location.status == LocationStatus.DENIED || state.location.status == LocationStatus.DISABLED) {
                TextButton(onClick = onLocationSettings, content = locationSettingsLabel)
            }
        }
        // Errors from the state, the track and the session are each listed in full on their own
        // line.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.trackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.session.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
