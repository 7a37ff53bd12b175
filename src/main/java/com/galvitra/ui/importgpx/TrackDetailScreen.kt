/*
 * Renders the detail page for one saved GPX track. It shows a header with favorite and overflow
 * actions, a body of titled cards (distance, a map or sketch preview, elevation, endpoints, times
 * and file facts), and an action area that toggles GPX recording and starts or reopens navigation.
 * TrackDetailScreen works out availability, start eligibility and a blocking message once from the
 * import and detail UI states. It then passes two composable lambdas, the body and the action bar,
 * to TrackDetailContent, which places them according to the window size. Every change is sent
 * upward through callbacks, and the only local state is the overflow menu flag and scroll
 * positions.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack
import com.galvitra.navigation.SessionStatus
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import com.galvitra.ui.theme.navigatorCardColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import com.galvitra.domain.model.ActivityMode
import android.text.format.Formatter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalContext
import com.galvitra.navigation.TrackSummary
import java.time.Instant
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.OutlinedCard
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.heading
import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.TrackPoint
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import com.galvitra.ui.map.MapView
import com.galvitra.ui.theme.LocalNavigatorPalette
import kotlin.math.min

/**
 * Parameters are plain values and callbacks, so the caller owns every state change. saved may be
 * null; the title then falls back to a placeholder, start and the overflow menu stay disabled, and
 * no favorite button is shown.
 */
@Composable
fun TrackDetailScreen(
    saved: SavedTrack?, detail: TrackDetailUiState, state: ImportGpxUiState, awaitingPermission: Boolean,
    onBack: () -> Unit, onStart: () -> Unit, onToggleRecording: () -> Unit,
    onOpenNavigation: () -> Unit, onExport: () -> Unit, onDelete: () -> Unit,
    onRetry: () -> Unit, onPreviewError: (String) -> Unit,
    onRename: () -> Unit, onFavorite: (Boolean) -> Unit,
) {
    // The overflow menu state is reset whenever a different track is shown.
    val menuExpanded = rememberSaveable(saved?.id) { mutableStateOf(false) }
    // This is the global gate. Track controls stay disabled until the catalog has loaded, while
    // any load or write is in flight, and while a permission request is pending.
    val available = state.catalogLoaded && !state.loading && !state.working && !awaitingPermission
    // True only when a running session navigates this exact track. The trailing saved != null
    // guard matters: without it, a missing track's null id would compare equal to a session's null
    // trackId.
    val sessionForTrack = state.session.isRunning && state.session.trackId == saved?.id && saved != null
    // Every condition must hold at once. The page is available, the track exists with no stored
    // problem, its summary parsed with no load or error pending, the session is IDLE, and no
    // recording is pending. For example, an INTERRUPTED session alone disables start even for a
    // healthy track.
    val canStart = available && saved != null && saved.problem == null && detail.summary != null && !detail.loading &&
        detail.error == null && state.session.status == SessionStatus.IDLE && state.recording.id == null
    // The first matching branch wins. A session running on another track is therefore reported
    // even when a recording is also pending. The first and third branches never fire for this
    // track's own running session.
    val actionBlockedMessage = when {
        state.session.isRunning && !sessionForTrack -> R.string.detail_session_blocked
        // An interrupted session blocks whichever track it belonged to.
        state.session.status == SessionStatus.INTERRUPTED -> R.string.detail_interrupted_blocked
        state.recording.id != null && !sessionForTrack -> R.string.detail_pending_blocked
        else -> null
    }
    // Wrapping the action bar and body as lambdas lets TrackDetailContent place them in any of its
    // layouts without knowing their inputs.
    val actionBar = @Composable {
        Surface(shadowElevation = 4.dp) {
            TrackDetailActions(state, sessionForTrack, awaitingPermission, canStart, actionBlockedMessage,
                available, onOpenNavigation, onStart, onToggleRecording)
        }
    }
    // The body gets only detail data and the error and retry callbacks; it has no access to
    // session state.
    val body = @Composable { TrackDetailScreenContent(saved, detail, onRetry, available, onPreviewError) }

    // The layout is chosen from the available width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TrackDetailContent(onBack, saved, available, onFavorite, menuExpanded, state, onRename, onExport,
            onDelete, actionBar, body)
    }

}

/**
 * Action area for the page. ownSession switches it between the start flow (recording toggle plus
 * main button) and the return-to-navigation flow, which shows only the main button.
 */
@Composable
fun TrackDetailActions(
    state: ImportGpxUiState,
    ownSession: Boolean,
    awaitingPermission: Boolean,
    canStart: Boolean,
    blockedRes: Int?,
    available: Boolean,
    onOpenNavigation: () -> Unit,
    onStart: () -> Unit,
    onToggleRecording: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The toggle is hidden while this track's session runs and is enabled only when canStart
        // holds, so the recording choice can change only before a start.
        if (!ownSession) {
            val shape = RoundedCornerShape(12.dp)
            // The Surface handles the click and calls onToggleRecording. The shown value comes
            // from state.recordGpx, so the box changes only after the caller updates that state.
            Surface(
                onClick = onToggleRecording,
                enabled = canStart,
                shape = shape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                // The whole surface acts as the checkbox for accessibility services.
                modifier = Modifier.semantics {
                    role = Role.Checkbox
                    toggleableState = if (state.recordGpx) ToggleableState.On
                    else ToggleableState.Off
                },
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // onCheckedChange is null, so the checkbox only displays the value. A tap
                    // anywhere on the row reaches the Surface's single click handler instead of a
                    // second, competing one.
                    Checkbox(
                        checked = state.recordGpx,
                        onCheckedChange = null,
                        enabled = canStart,
                        modifier = Modifier.size(24.dp),
                    )
                    // weight(1f) gives the two texts the rest of the row, so long text wraps
                    // instead of pushing the checkbox aside.
                    Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                        Text(
                            text = stringResource(R.string.detail_record),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = stringResource(R.string.detail_record_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // The blocking reason is printed above any error and the button, so a disabled button
        // comes with an explanation.
        if (blockedRes != null) {
            Text(
                text = stringResource(blockedRes),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        (state.error ?: state.session.error)?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }
        // One button serves both flows. It starts a session when canStart holds. While this
        // track's session runs, it reopens navigation and needs only the availability gate.
        Button(
            onClick = if (ownSession) onOpenNavigation else onStart,
            enabled = canStart || (ownSession && available),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = navigatorButtonColors(),
            border = navigatorButtonBorder(),
        ) { TrackDetailButtonLabel(awaitingPermission, ownSession) }
    }
}

/**
 * Body of the page. It has no scrolling of its own; TrackDetailContent wraps it. Summary-based
 * cards appear only once a summary exists, while the file card needs only a saved track.
 */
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
        // A missing track still renders a title from the placeholder string, so the page never
        // shows an empty heading.
        Text(
            saved?.title ?: stringResource(R.string.detail_missing),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Only cockpit-mode tracks get the origin label. A null saved track compares unequal, so
        // no label is shown.
        if (saved?.activityMode == ActivityMode.COCKPIT) {
            Text(
                stringResource(R.string.cockpit_saved_origin),
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // The spinner does not hide other sections, so any summary already present stays visible
        // while loading.
        if (detail.loading) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Text(stringResource(R.string.detail_loading))
            }
        }
        // A load error takes precedence over the problem stored with the track, and only one of
        // the two is shown.
        val visibleError = detail.error ?: saved?.problem
        if (visibleError != null) {
            Text(visibleError, color = MaterialTheme.colorScheme.error)
        }
        // Retry is offered only for a load error, not for a stored problem, and it is enabled only
        // when the page is available.
        if (detail.error != null) {
            TextButton(onClick = onRetry, enabled = available) { Text(stringResource(R.string.detail_retry)) }
        }

        val summary = detail.summary
        if (summary != null) {
            DetailSection(stringResource(R.string.detail_distance)) {
                // Meters are divided into kilometres for the format string; for example, 12345 m
                // is passed as 12.345.
                Text(
                    stringResource(R.string.metric_distance_value, summary.distanceMeters / 1_000.0),
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                )
                // A note appears only when the summary has two or more segments.
                if (summary.segmentCount > 1) Text(stringResource(R.string.detail_segments_note))
            }
            // The preview card is reached only when a summary exists, although it reads the map,
            // track and sketch from detail rather than from the summary.
            TrackPreview(detail, onPreviewError)
            DetailSection(stringResource(R.string.detail_elevation)) {
                ElevationDetails(summary)
            }
            DetailSection(stringResource(R.string.detail_start_finish)) {
                EndpointDetails(summary)
            }
            DetailSection(stringResource(R.string.detail_times)) {
                TimeDetails(summary)
            }
        }

        // File facts come from the saved record, so they still render when the summary failed to
        // load.
        if (saved != null) {
            DetailSection(stringResource(R.string.detail_file)) {
                FileDetails(saved, detail)
            }
        }

        // The GPS hint closes every page, whatever the load state.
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
                // A pending permission request outranks everything. Next comes this track's
                // running session, and otherwise the default start text is used.
                awaitingPermission -> R.string.recording_setup_permissions
                activeSessionForThisTrack -> R.string.home_return_map
                else -> R.string.start_navigation
            },
        ),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

// Detail sections that list elevation, endpoints, times and file facts.
@Composable
private fun ColumnScope.ElevationDetails(summary: TrackSummary) {
    DetailValue(R.string.detail_minimum, elevation(summary.minimumElevation))
    DetailValue(R.string.detail_maximum, elevation(summary.maximumElevation))
    DetailValue(R.string.detail_ascent, elevation(summary.ascentMeters))
    DetailValue(R.string.detail_descent, elevation(summary.descentMeters))
    // The footnote switches to the partial-elevation warning when the summary flags incomplete
    // elevation data.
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
    // Start and finish each show coordinates and elevation, or the unavailable text when the point
    // is null.
    Endpoint(R.string.detail_start, summary.start)
    HorizontalDivider()
    Endpoint(R.string.detail_finish, summary.finish)
}

@Composable
private fun ColumnScope.TimeDetails(summary: TrackSummary) {
    // The times come from the endpoint points, so a missing endpoint or timestamp reads as
    // unavailable.
    DetailValue(R.string.detail_start_time, dateTime(summary.start?.timestamp))
    DetailValue(R.string.detail_finish_time, dateTime(summary.finish?.timestamp))
    // Whole seconds are split into hours, minutes and seconds; for example, 3725 s gives 1, 2 and
    // 5. Hours are not wrapped at 24.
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
    // importedAtMillis holds epoch milliseconds and is converted to an Instant before it is
    // formatted.
    DetailValue(
        R.string.detail_imported,
        dateTime(Instant.ofEpochMilli(saved.importedAtMillis)),
    )
    // formatFileSize picks the unit from the byte count using the current context.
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
    // Unlike the point count, the segment count has no stored fallback, so it reads as unavailable
    // until a summary exists.
    DetailValue(
        R.string.detail_segments,
        detail.summary?.segmentCount?.toString()
            ?: stringResource(R.string.detail_unavailable),
    )
}

// Track detail body: the page header, then two side-by-side panes, a pinned
// actions pane, or a single scrolling pane, chosen by the available size.
@Composable
private fun BoxWithConstraintsScope.TrackDetailContent(
    onBack: () -> Unit,
    saved: SavedTrack?,
    available: Boolean,
    onFavorite: (Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    state: ImportGpxUiState,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Size thresholds grow with the font scale, never below 1.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Thresholds are in dp, scaled by the font scale. At scale 1.3, two panes need at least 988 by
    // 390 dp, and pinned actions need 624 dp of height.
    val twoPane = maxWidth.value >= 760f * fontScale && maxHeight.value >= 300f * fontScale
    val actionsFit = maxHeight.value >= 480f * fontScale
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The header stays fixed above every layout; only the areas below it scroll.
        PageHeader(
            title = stringResource(R.string.detail_title),
            onBack = onBack,
            actions = { PageHeaderActions(saved, available, onFavorite, menuOpen, state, onRename, onExport, onDelete) },
        )
        // Order matters. twoPane is checked first, so a wide window uses side-by-side panes even
        // when it is also tall enough for pinned actions.
        when {
            // Wide and tall enough: content fills the remaining width, actions sit in a
            // fixed-width right pane; each pane scrolls on its own.
            twoPane -> Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) { content() }
                // The actions pane width scales too (390 dp at scale 1.3), so larger text does not
                // squeeze the button.
                Column(
                    modifier = Modifier
                        .width(300.dp * fontScale)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                ) { actions() }
            }
            // Tall enough: the content scrolls, the actions stay pinned below it.
            actionsFit -> {
                // weight(1f) gives the content whatever height the action bar leaves, so the bar
                // keeps its natural height at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) { content() }
                actions()
            }
            // Otherwise content and actions scroll together.
            else -> Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Padding wraps only the content, so the action bar keeps the same edge-to-edge
                // placement as in the other layouts.
                Box(modifier = Modifier.padding(20.dp)) { content() }
                actions()
            }
        }
    }
}

/**
 * Header actions: a favorite toggle for an existing track and an overflow menu. Each menu item
 * closes the menu before calling its callback.
 */
@Composable
private fun RowScope.PageHeaderActions(
    saved: SavedTrack?,
    available: Boolean,
    onFavorite: (Boolean) -> Unit,
    menu: MutableState<Boolean>,
    state: ImportGpxUiState,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    saved?.let { FavoriteButton(it, available, onFavorite) }
    // The Box anchors the DropdownMenu to the overflow button.
    Box {
        // The menu opens only for an existing track while the page is available. Export relies on
        // this gate alone, since it has no enabled flag of its own.
        IconButton(
            onClick = { menu.value = true },
            modifier = Modifier.size(48.dp),
            enabled = saved != null && available,
        ) { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.detail_actions)) }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            // Rename eligibility comes from canRenameTrack with this track's id. A null track
            // disables rename without calling it.
            val canRename = saved != null && canRenameTrack(state, saved.id)
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_rename)) },
                onClick = {
                    menu.value = false
                    onRename()
                },
                enabled = canRename,
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.export_gpx)) },
                onClick = {
                    menu.value = false
                    onExport()
                },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = stringResource(R.string.export_gpx)) },
            )
            // A track cannot be deleted while a running session navigates it.
            val canDelete =
                !state.session.isRunning ||
                    state.session.trackId != saved?.id
            DropdownMenuItem(
                text = { Text(stringResource(R.string.delete_track)) },
                onClick = {
                    menu.value = false
                    onDelete()
                },
                enabled = canDelete,
            )
        }
    }
}

// Titled card holding one group of track details; the title is marked as a heading for accessibility.
@Composable
private fun DetailSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A ColumnScope content lambda lets the ColumnScope detail helpers above be placed directly
    // inside the card.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = navigatorCardColors(),
        shape = RoundedCornerShape(16.dp),
    ) {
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
 * label is a string resource id, while value is text that is already formatted.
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

@Composable
private fun Endpoint(
    label: Int,
    point: TrackPoint?,
) {
    // Coordinates and elevation are formatted separately, so a point without elevation still shows
    // its position.
    DetailValue(
        label = label,
        value = point?.let { stringResource(R.string.detail_coordinates, it.latitude, it.longitude) }
            ?: stringResource(R.string.detail_unavailable),
    )
    Text(elevation(point?.elevation), style = MaterialTheme.typography.bodyMedium)
}

/**
 * Any missing elevation reads as the unavailable text rather than zero.
 */
@Composable
private fun elevation(value: Double?): String =
    value?.let { stringResource(R.string.metric_elevation_value, it) }
        ?: stringResource(R.string.detail_unavailable)

/**
 * Formats in the device time zone with a fixed pattern and Italian month names, whatever the
 * device locale.
 */
@Composable
private fun dateTime(value: Instant?): String = value
    ?.atZone(ZoneId.systemDefault())
    ?.format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm:ss", Locale.ITALIAN))
    ?: stringResource(R.string.detail_unavailable)

/**
 * The card title is the same text used as the accessibility description of the map or the sketch.
 */
@Composable
private fun TrackPreview(detail: TrackDetailUiState, onError: (String) -> Unit) {
    val description = stringResource(R.string.detail_overview)
    val map = detail.map

    DetailSection(description) {
        trackPreviewContent(map, detail, onError, description)
    }
}

/**
 * Declared internal, so it can be used inside any Column elsewhere in the module.
 */
@Composable
internal fun ColumnScope.trackPreviewContent(
    map: OfflineMap?,
    detail: TrackDetailUiState,
    onMapError: (String) -> Unit,
    overviewDescription: String,
) {
    // The real map is shown only when a map exists and no map error was reported. Otherwise the
    // sketch appears with its caption plus either the map error or a hint.
    if (map != null && detail.mapError == null) {
        // Keying on the map file path and the track id discards the MapView's remembered state
        // when either one changes.
        key(map.file.absolutePath, detail.id) {
            MapView(
                map,
                detail.track,
                null,
                false,
                0L,
                {},
                onMapError,
                Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .semantics { contentDescription = overviewDescription },
            )
        }
    } else {
        SketchPreview(detail.sketch)
        Text(
            text = stringResource(R.string.detail_schematic),
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = detail.mapError ?: stringResource(R.string.detail_map_hint),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The legend repeats the map condition, so it always describes the preview that was actually
    // drawn.
    Text(
        text = stringResource(
            if (map != null && detail.mapError == null) R.string.detail_overview_legend
            else R.string.detail_sketch_legend,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Draws the sketch segments inside a square centered in the canvas, so the track keeps its
 * proportions whatever the canvas shape.
 */
@Composable
private fun SketchPreview(sketch: TrackSketch) {
    val palette = LocalNavigatorPalette.current
    // The palette gives the track colour as a colour string, which is converted to a Compose Color
    // here.
    val lineColor = Color(android.graphics.Color.parseColor(palette.map.track))
    val startColor = palette.gpsActive
    val finishColor = palette.danger
    val description = stringResource(R.string.detail_overview)
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Padding comes before drawing, so the drawable height is 220 dp minus 48 dp of padding,
        // i.e. 172 dp.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(24.dp)
                .semantics { contentDescription = description },
        ) {
            // The shorter side sets the square. For example, a 300 by 172 area uses side 172 and
            // leaves 64 on each horizontal side.
            val side = min(size.width, size.height)
            // Each segment gets its own path, so gaps between segments stay unconnected.
            sketch.segments.forEach { segment ->
                if (segment.size == 1) {
                    // A single-point segment cannot form a line, so it is drawn as a dot and the
                    // loop moves on to the next segment.
                    drawCircle(
                        color = lineColor,
                        radius = 4.dp.toPx(),
                        center = sketchOffset(side, segment.first()),
                    )
                    return@forEach
                }
                val path = Path()
                segment.forEachIndexed { index, point ->
                    val offset = sketchOffset(side, point)
                    // The first point starts the path, and the rest are joined in order by
                    // straight lines.
                    if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                }
                drawPath(
                    path = path,
                    color = lineColor,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // Markers are drawn after all lines, so they stay on top. The start marker uses the
            // first point of the first segment; if that segment is empty, no start marker is
            // drawn.
            sketch.segments.firstOrNull()?.firstOrNull()?.let { point ->
                drawCircle(startColor, 7.dp.toPx(), sketchOffset(side, point))
            }
            // The finish marker has a 4 dp radius and is drawn over the 7 dp start marker. When
            // the two points coincide, a ring of the start colour remains around it.
            sketch.segments.lastOrNull()?.lastOrNull()?.let { point ->
                drawCircle(finishColor, 4.dp.toPx(), sketchOffset(side, point))
            }
        }
    }
}

// Maps a normalized sketch point into the centered square of the canvas.
private fun DrawScope.sketchOffset(side: Float, point: SketchPoint): Offset = Offset(
    x = (size.width - side) / 2f + point.x * side,
    y = (size.height - side) / 2f + point.y * side,
)
