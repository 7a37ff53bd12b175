/*
 * Builds the cockpit screen from a CockpitUiState. The screen has a header with GPS status and a
 * recording marker, a one-line status strip, a grid of metric tiles and a bottom bar with back and
 * stop actions. CockpitContent formats every value into a CockpitMetric list and hands it to
 * CockpitMetricsGrid. The grid chunks that list into rows and draws each entry as a CockpitTile.
 * The only local state is the saveable details flag, which the GPS button sets and the dialog
 * clears. Missing values show the shared unavailable text, so each tile stays in place.
 */
package com.galvitra.ui.cockpit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.location.LocationStatus
import com.galvitra.navigation.recordingSpeed
import com.galvitra.ui.components.RecordingIndicator
import com.galvitra.ui.components.StopNavigationButton
import com.galvitra.ui.navigation.recordingElapsedText
import com.galvitra.ui.theme.LocalAppTheme
import com.galvitra.ui.theme.LocalNavigatorPalette

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Callers supply every action: onBack and onLocationSettings are passed straight to buttons,
 * onRetry runs before the dialog closes, and onStop's Boolean result is ignored here.
 */
@Composable
internal fun CockpitContent(
    state: CockpitUiState,
    onBack: () -> Unit,
    onStop: () -> Boolean,
    onRetry: () -> Unit,
    onLocationSettings: () -> Unit
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, where
    // plain remember would lose it.
    var details by rememberSaveable { mutableStateOf(false) }
    val unavailable = stringResource(R.string.metric_unavailable)
    // A point is used only while status is ACTIVE; otherwise it is null, so current speed and
    // altitude read as unavailable even if a stale point is still held.
    val location = state.location.point.takeIf { state.location.status == LocationStatus.ACTIVE }
    val recording = state.recording
    val statistics = recording.statistics
    // A recording with a null id counts as none, so distance and start time fall back to
    // unavailable.
    val hasRecording = recording.id != null
    val maximumSpeed = statistics.maximumSpeedPoint?.speedMetersPerSecond
    // Whatever non-null value recordingSpeed returns is taken as meters per second and multiplied
    // by 3.6 for km/h, so 10 m/s becomes 36 km/h; null stays null and shows as unavailable.
    val currentSpeed = recordingSpeed(location?.speedMetersPerSecond)?.times(3.6f)
    // List order is display order, and the grid highlights the first entry (current speed). Ten
    // metrics fill 5 rows of 2 in portrait, or 2 rows of 5 in landscape. Moving average multiplies
    // a Double by 3.6, and distance divides meters by 1000, so 12345 m is passed to the format as
    // 12.345 km.
    val metrics = listOf(
        CockpitMetric(
            R.string.cockpit_current_speed,
            currentSpeed?.let { stringResource(R.string.cockpit_speed_number, it) } ?: unavailable,
            R.string.metric_speed_unit
        ),
        CockpitMetric(
            R.string.cockpit_maximum_speed,
            recordingSpeed(maximumSpeed)?.let { stringResource(R.string.cockpit_speed_number, it * 3.6f) } ?: unavailable,
            R.string.metric_speed_unit
        ),
        CockpitMetric(
            R.string.cockpit_moving_average,
            statistics.movingAverageSpeedMetersPerSecond?.let { stringResource(R.string.metric_speed_number, it * 3.6) } ?: unavailable,
            R.string.metric_speed_unit
        ),
        CockpitMetric(
            R.string.cockpit_distance,
            if (hasRecording) stringResource(R.string.metric_distance_number, recording.distanceMeters / 1_000.0) else unavailable,
            R.string.metric_distance_unit
        ),
        CockpitMetric(
            R.string.metric_recording_time_label,
            recordingElapsedText(state.elapsedMillis) ?: unavailable,
            R.string.cockpit_duration_unit
        ),
        CockpitMetric(
            R.string.cockpit_altitude,
            location?.elevationMeters?.takeIf(Double::isFinite)?.let { stringResource(R.string.cockpit_elevation_number, it) } ?: unavailable,
            R.string.metric_elevation_unit
        ),
        CockpitMetric(
            R.string.cockpit_minimum_altitude,
            statistics.minimumElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) } ?: unavailable,
            R.string.metric_elevation_unit
        ),
        CockpitMetric(
            R.string.cockpit_maximum_altitude,
            statistics.maximumElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) } ?: unavailable,
            R.string.metric_elevation_unit
        ),
        CockpitMetric(
            R.string.cockpit_altitude_difference,
            statistics.elevationDifferenceMeters?.let { stringResource(R.string.cockpit_altitude_difference_number, it) } ?: unavailable,
            R.string.metric_elevation_unit
        ),
        CockpitMetric(
            R.string.cockpit_started_at,
            if (hasRecording && recording.startedAtMillis > 0L) {
                // The start time is shown as hours and minutes in the device's default zone; a
                // start of 0 or less is treated as unknown.
                DateTimeFormatter.ofPattern("HH:mm")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(recording.startedAtMillis))
            } else unavailable,
            R.string.cockpit_started_at_unit
        )
    )
    // The when covers every LocationStatus; for ACTIVE it shows accuracy only when the point has a
    // finite accuracy, otherwise the generic active text.
    val gpsText = when (state.location.status) {
        LocationStatus.ACTIVE -> state.location.point?.accuracyMeters?.takeIf(Float::isFinite)?.let { stringResource(R.string.gps_status_accuracy, it) } ?: stringResource(R.string.gps_status_active)
        LocationStatus.WAITING -> stringResource(R.string.gps_short_waiting)
        LocationStatus.DISABLED -> stringResource(R.string.gps_short_disabled)
        LocationStatus.DENIED -> stringResource(R.string.gps_short_denied)
        LocationStatus.UNAVAILABLE -> stringResource(R.string.gps_short_unavailable)
        LocationStatus.ERROR -> stringResource(R.string.gps_short_error)
        LocationStatus.STOPPED -> stringResource(R.string.gps_short_stopped)
    }
    // A session error takes precedence over a recording error; the chosen message drives both the
    // status strip and the dialog.
    val message = state.session.error ?: recording.error
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The fixed 48 dp header gives the title all width not used by the GPS button and
        // indicator; auto-size shrinks it from 22 sp to 12 sp to keep it on one line.
        Row(modifier = Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                BasicText(
                    text = stringResource(R.string.cockpit_title),
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    style = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = 22.sp, stepSize = 0.5.sp)
                )
            }
            // The GPS text doubles as the only way to open the details dialog.
            TextButton(onClick = { details = true }) { Text(gpsText, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
            // The indicator appears only while the recording is active, regardless of session
            // state.
            if (recording.active) RecordingIndicator()
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Order of precedence: the error message, then the running session's title, then
                // the no-recording text for a running session without a title, and the no-activity
                // text when nothing runs. Only an error turns the text to the error color.
                Text(
                    message ?: if (state.session.isRunning) state.session.title ?: stringResource(R.string.cockpit_no_recording) else stringResource(R.string.cockpit_no_activity),
                    modifier = Modifier.weight(1f),
                    color = if (message != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // weight(1f) gives the grid all height left between the status strip and the 56 dp bottom
        // bar.
        CockpitMetricsGrid(metrics = metrics, modifier = Modifier.weight(1f).fillMaxWidth())
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack, modifier = Modifier.height(48.dp)) { Text(stringResource(R.string.back_button)) }
            // Stop is offered only while the session runs; the lambda wrapper discards the Boolean
            // from onStop.
            if (state.session.isRunning) {
                StopNavigationButton({ onStop() }, Modifier.height(48.dp))
            }
        }
    }
    // The dialog repeats the GPS text and any error message, which may be truncated in the header
    // and strip.
    if (details) AlertDialog(
        onDismissRequest = { details = false },
        title = { Text(stringResource(R.string.cockpit_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(gpsText)
                // The approximate-location note appears only for an ACTIVE fix that is not
                // precise.
                if (state.location.status == LocationStatus.ACTIVE && !state.location.precise) Text(stringResource(R.string.location_approximate))
                message?.let { Text(it) }
            }
        },
        confirmButton = { TextButton(onClick = { details = false }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = {
            Row {
                // Retry closes the dialog after calling onRetry, whereas the settings button
                // leaves it open.
                TextButton(onClick = { onRetry(); details = false }) { Text(stringResource(R.string.retry_location)) }
                // Settings is offered only for DISABLED or DENIED, the states a settings change
                // can resolve.
                if (state.location.status == LocationStatus.DISABLED || state.location.status == LocationStatus.DENIED) {
                    TextButton(onClick = onLocationSettings) { Text(stringResource(R.string.location_settings)) }
                }
            }
        }
    )
}

/**
 * Landscape is decided by the available constraints (width greater than height), not the device
 * orientation, so a wide container in portrait still uses landscapeColumns. Each row shares height
 * equally, and a short last row gives its tiles more width: 7 metrics in 2 columns leave one
 * full-width tile.
 */
@Composable
fun CockpitMetricsGrid(
    metrics: List<CockpitMetric>,
    modifier: Modifier = Modifier,
    landscapeColumns: Int = 5,
    highlightFirst: Boolean = true
) {
    BoxWithConstraints(
        modifier = modifier.padding(bottom = 4.dp)
    ) {
        val landscape = maxWidth > maxHeight
        val columns = if (landscape) landscapeColumns else 2
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            metrics.chunked(columns).forEach { rowMetrics ->
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // metrics.first() is evaluated only inside this loop, so an empty list never
                    // calls it. Highlighting uses equals against the first entry.
                    rowMetrics.forEach { metric ->
                        CockpitTile(
                            metric = metric,
                            prominent = highlightFirst && metric == metrics.first(),
                            modifier = Modifier.weight(1f).fillMaxSize()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each tile stacks a label, a bottom-aligned value and a unit inside a bordered surface. The
 * prominent tile gets the palette's maneuver background, and in the CYBER theme an action-colored
 * border.
 */
@Composable
private fun CockpitTile(
    metric: CockpitMetric,
    prominent: Boolean,
    modifier: Modifier
) {
    val palette = LocalNavigatorPalette.current
    val cyber = LocalAppTheme.current == AppTheme.CYBER
    val label = stringResource(metric.label)
    // A non-null unitText overrides the unit resource.
    val unit = metric.unitText ?: stringResource(metric.unit)
    val ink = MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = modifier.semantics {
            testTag = "cockpit-metric-${metric.label}"
            contentDescription = "$label: ${metric.value} $unit"
        },
        shape = RoundedCornerShape(16.dp),
        color = if (prominent) palette.maneuverBackground else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (prominent && cyber) palette.action else palette.instrumentBorder)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The label takes 30% of the inner height, clamped to 32–36 dp: an 80 dp inner height
            // gives 24 dp, raised to 32 dp.
            val labelHeight = (maxHeight * 0.30f).coerceIn(32.dp, 36.dp)
            // The largest value font is 62 sp for the prominent tile and 30 sp for duration text,
            // which is longer; other tiles use 40 sp. Auto-size can shrink any of them to 10 sp.
            val maxValueFontSize = when {
                prominent -> 62f
                metric.unit == R.string.cockpit_duration_unit -> 30f
                else -> 40f
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                BasicText(
                    text = label,
                    modifier = Modifier.fillMaxWidth().height(labelHeight),
                    style = TextStyle(
                        color = ink,
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 2,
                    autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = 12.sp, stepSize = 0.5.sp)
                )
                // weight(1f) lets the value use the space between label and unit, and bottom
                // alignment keeps values on a common baseline above the unit.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomStart) {
                    // Tabular figures keep digit widths fixed so changing numbers do not shift.
                    // With softWrap off and one line, auto-size shrinks the text instead of
                    // wrapping it.
                    BasicText(
                        text = metric.value,
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(
                            color = if (prominent && cyber) palette.followActive else ink,
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                            letterSpacing = (-0.5).sp
                        ),
                        softWrap = false,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = maxValueFontSize.sp, stepSize = 0.5.sp)
                    )
                }
                // The unit has a fixed 18 dp row, which keeps the value area the same size across
                // tiles.
                BasicText(
                    text = unit,
                    modifier = Modifier.fillMaxWidth().height(18.dp),
                    style = TextStyle(color = ink),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 11.sp, stepSize = 0.5.sp)
                )
            }
        }
    }
}
