/*
 * Shows the end-of-recording summary: it turns a RecordingState into twelve labelled metric cells,
 * trims them to four when no points were recorded, and lays out a header, an optional error line,
 * the metric grid and a Discard/Save row. Speeds are converted from metres per second to km/h and
 * distance from metres to kilometres. Timestamps become local time and date strings, and every
 * missing value shows one shared unavailable text. An explicit error argument takes precedence
 * over the recording's own error, and tapping the one-line error opens a dialog with the full
 * text.
 */
package com.galvitra.ui.cockpit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvitra.R
import com.galvitra.navigation.RecordingState
import com.galvitra.ui.navigation.NavigationStatusBar
import com.galvitra.ui.navigation.recordingElapsedText
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * All values are recomputed from recording on every recomposition; the only local state is the
 * dialog flag. onSave and onDiscard are called only from the two buttons, and busy disables both
 * of them.
 */
@Composable
fun CockpitSummaryScreen(
    recording: RecordingState,
    busy: Boolean,
    error: String?,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    NavigationStatusBar()
    BackHandler(enabled = false) {}
    val stats = recording.statistics
    // Shared fallback for every metric whose source value is null, so all unavailable cells read
    // the same.
    val missing = stringResource(R.string.metric_unavailable)
    // Both formatters use the device's default zone as read at composition. A start at 14:05:09
    // local time on 3 March 2024 shows as "14:05:09" with "03/03/2024" beneath it.
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault())
    // A start of 0 or less counts as unknown, so the start cell shows the unavailable text and,
    // through the takeIf below, the duration does too.
    val startedAt = recording.startedAtMillis.takeIf { it > 0 }?.let(Instant::ofEpochMilli)
    // The end instant does not depend on the start, so an end time can still be shown when the
    // start is unknown.
    val endedAt = recording.endedAtMillis?.let(Instant::ofEpochMilli)
    // Null while the recording has no end time or an unknown start, which shows the unavailable
    // text. A negative gap from an end before the start is clamped to zero.
    val duration = recording.endedAtMillis
        ?.takeIf { startedAt != null }
        ?.minus(recording.startedAtMillis)
        ?.coerceAtLeast(0L)
    // Metres per second times 3.6 gives km/h: 12.5 m/s becomes 45.0. This path multiplies as
    // Float, while the average below multiplies as Double.
    val maxSpeed = stats.maximumSpeedPoint?.speedMetersPerSecond
        ?.let { stringResource(R.string.cockpit_speed_number, it * 3.6f) }
        ?: missing
    val average = stats.movingAverageSpeedMetersPerSecond
        ?.let { stringResource(R.string.metric_speed_number, it * 3.6) }
        ?: missing
    // Metres to kilometres as a Double: 12345 m is passed as 12.345, and the resource pattern sets
    // the shown precision.
    val distance = stringResource(R.string.metric_distance_number, recording.distanceMeters / 1000.0)
    // The unavailable text is shown whenever recordingElapsedText returns null, which includes the
    // case where duration is null.
    val elapsed = recordingElapsedText(duration) ?: missing
    // Twelve cells, each built from a label resource, a formatted value and a unit resource. The
    // two timestamp cells pass the date as a fourth argument and share the same unit resource.
    val metrics = listOf(
        CockpitMetric(R.string.cockpit_maximum_speed, maxSpeed, R.string.metric_speed_unit),
        CockpitMetric(R.string.cockpit_moving_average, average, R.string.metric_speed_unit),
        CockpitMetric(R.string.cockpit_distance, distance, R.string.metric_distance_unit),
        CockpitMetric(R.string.cockpit_summary_duration, elapsed, R.string.cockpit_duration_unit),
        CockpitMetric(
            R.string.cockpit_start_altitude,
            stats.startElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) }
                ?: missing,
            R.string.metric_elevation_unit,
        ),
        CockpitMetric(
            R.string.cockpit_end_altitude,
            stats.endElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) }
                ?: missing,
            R.string.metric_elevation_unit,
        ),
        CockpitMetric(
            R.string.cockpit_minimum_altitude,
            stats.minimumElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) }
                ?: missing,
            R.string.metric_elevation_unit,
        ),
        CockpitMetric(
            R.string.cockpit_maximum_altitude,
            stats.maximumElevationMeters?.let { stringResource(R.string.cockpit_elevation_number, it) }
                ?: missing,
            R.string.metric_elevation_unit,
        ),
        CockpitMetric(
            R.string.cockpit_altitude_difference,
            stats.elevationDifferenceMeters
                ?.let { stringResource(R.string.cockpit_altitude_difference_number, it) }
                ?: missing,
            R.string.metric_elevation_unit,
        ),
        CockpitMetric(
            R.string.cockpit_started_at,
            startedAt?.let(timeFormatter::format) ?: missing,
            R.string.cockpit_started_at_unit,
            startedAt?.let(dateFormatter::format) ?: missing,
        ),
        CockpitMetric(
            R.string.cockpit_ended_at,
            endedAt?.let(timeFormatter::format) ?: missing,
            R.string.cockpit_started_at_unit,
            endedAt?.let(dateFormatter::format) ?: missing,
        ),
        CockpitMetric(
            R.string.cockpit_recorded_points,
            recording.pointCount.toString(),
            R.string.cockpit_points_unit,
        ),
    )
    // With no points, only duration, start, end and point count keep meaning. Cells are matched by
    // label id, so each label must stay unique within the list.
    val visibleMetrics = if (recording.pointCount == 0) {
        metrics.filter {
            it.label == R.string.cockpit_summary_duration
                || it.label == R.string.cockpit_started_at
                || it.label == R.string.cockpit_ended_at
                || it.label == R.string.cockpit_recorded_points
        }
    } else {
        metrics
    }
    // Kept across recompositions so the full-error dialog stays open until it is dismissed.
    var showFullError by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Falls back to the generic cockpit title when the recording has no title of its own.
            val title = recording.title ?: stringResource(R.string.cockpit_title)
            // The 56 dp band holds a 32 dp heading and a 20 dp subtitle, 52 dp in all, centred
            // vertically.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // Shrinks from 22 sp towards 12 sp in 0.5 sp steps until the heading fits on one
                // line.
                BasicText(
                    text = stringResource(R.string.cockpit_summary_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp),
                    style = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 12.sp,
                        maxFontSize = 22.sp,
                        stepSize = 0.5.sp,
                    ),
                )
                // The subtitle shrinks from 13 sp down to 9 sp. If it still does not fit, it is
                // cut off with an ellipsis.
                BasicText(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp),
                    style = TextStyle(color = MaterialTheme.colorScheme.onBackground),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 9.sp,
                        maxFontSize = 13.sp,
                        stepSize = 0.5.sp,
                    ),
                )
            }
            // A non-null error argument hides recording.error. The error line appears only when at
            // least one of the two is set.
            val displayedError = error ?: recording.error
            if (displayedError != null) {
                // Only one line of the message is shown here. The click sets the flag that opens
                // the dialog with the complete text.
                TextButton(
                    onClick = { showFullError = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = displayedError,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Explains why most metrics are absent and why Save is disabled.
            if (recording.pointCount == 0) {
                Text(
                    text = stringResource(R.string.cockpit_no_points),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Four columns when only the four reduced cells remain, and six for the full twelve.
            // The weight gives the grid all the height left over, which keeps the button row at
            // the bottom.
            CockpitMetricsGrid(
                metrics = visibleMetrics,
                landscapeColumns = if (recording.pointCount == 0) 4 else 6,
                highlightFirst = false,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
            // The two buttons get equal weight, so each takes half of the row's width minus the 12
            // dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) {
                // Discard stays available even with zero points and is blocked only while busy.
                OutlinedButton(
                    onClick = onDiscard,
                    enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    CockpitButtonText(
                        text = stringResource(R.string.cockpit_discard),
                        fillWidth = true,
                        textAlign = TextAlign.Center,
                    )
                }
                // Save needs at least one recorded point. With pointCount 0, or while busy, it is
                // disabled.
                Button(
                    onClick = onSave,
                    enabled = !busy && recording.pointCount > 0,
                    colors = navigatorButtonColors(),
                    border = navigatorButtonBorder(),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    CockpitButtonText(
                        text = stringResource(R.string.cockpit_save),
                        fillWidth = true,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
    if (showFullError) {
        // The error is read again when the dialog is shown rather than captured at click time. If
        // both sources have since become null, orEmpty turns the dialog into an empty message.
        val fullError = error ?: recording.error
        // Dismissing outside the dialog and pressing OK both clear the same flag.
        AlertDialog(
            onDismissRequest = { showFullError = false },
            confirmButton = {
                TextButton(onClick = { showFullError = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = { Text(fullError.orEmpty()) },
        )
    }
}

/**
 * One line of text in the content colour of its container, shrinking in 0.5 sp steps from 16 sp
 * to 10 sp until it fits.
 */
@Composable
private fun CockpitButtonText(text: String, fillWidth: Boolean, textAlign: TextAlign) {
    // LocalContentColor.current is the colour the enclosing Material button supplies, so the label
    // follows that button's enabled and disabled colours without being given a colour.
    BasicText(
        text = text,
        modifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier,
        style = TextStyle(
            color = LocalContentColor.current,
            fontWeight = FontWeight.Medium,
            textAlign = textAlign,
        ),
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 10.sp,
            maxFontSize = 16.sp,
            stepSize = 0.5.sp,
        ),
    )
}
