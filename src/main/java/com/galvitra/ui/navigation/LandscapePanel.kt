/*
 * Draws the landscape navigation panel from a NavigationUiState as four cards: a tall speed card,
 * a shorter arrival or recording-time card, and a row of two square distance or elevation tiles.
 * LandscapePanel first turns the state into display strings, using unavailable text where data is
 * missing. It then sizes the cards from the available box and passes the strings to
 * InstrumentCard, DistanceInstrument and ValueInstrument. Text in these cards goes through
 * FittedInstrumentText, so each value shrinks to fit its box. Free recording swaps the arrival
 * card for elapsed time and the second tile for elevation, and a session that is not ACTIVE shows
 * maximum speed and arrival as unavailable.
 */
package com.galvitra.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvitra.R
import com.galvitra.navigation.ArrivalStatus
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.theme.LocalNavigatorPalette
import kotlin.math.roundToInt

/** Four-tile instrument panel of the landscape navigation page; the whole column scrolls on vertical overflow. */
@Composable
fun LandscapePanel(
    state: NavigationUiState,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val unavailableText = stringResource(R.string.metric_unavailable)
    // Any session status other than ACTIVE makes the maximum speed and arrival cards show
    // unavailable text, whatever the state holds for them.
    val sessionActive = state.session.status == SessionStatus.ACTIVE
    val freeRecording = state.isFreeRecording
    val currentPoint = state.location.point
    // Metres per second times 3.6 gives km/h, rounded to a whole number, so 12.5 m/s becomes 45.0
    // and shows "45". A null point or speed, NaN, infinity or a negative value all show
    // unavailable text.
    val speedText = currentPoint?.speedMetersPerSecond
        ?.takeIf(Float::isFinite)
        ?.takeIf { it >= 0f }
        ?.let { "${(it * 3.6f).roundToInt()}" }
        ?: unavailableText
    // Uses the same km/h conversion as the current speed, so a maximum of 30 m/s shows "108"; a
    // null maximum shows unavailable text.
    val maximumSpeedText = if (sessionActive) {
        state.maximumSpeedMetersPerSecond?.let { "${(it * 3.6f).roundToInt()}" }
            ?: unavailableText
    } else {
        unavailableText
    }
    // The arrival card only chooses between this string and the recording text below. It is
    // computed once here so the card's layout stays free of session checks.
    val arrivalText = if (sessionActive) arrivalClockText(LocalContext.current, state.arrival) else unavailableText

    BoxWithConstraints(
        modifier = modifier.padding(6.dp),
    ) {
        // Two squares share the padded width with one 6dp gap, so a 300dp maxWidth gives squares
        // of (300 - 6) / 2 = 147dp.
        val squareSize = (maxWidth - 6.dp) / 2
        val fontScale = LocalDensity.current.fontScale
        // Takes 28% of the height left after the square row and two 6dp gaps, with a floor of 52dp
        // scaled by font size. With maxHeight 600dp and 147dp squares, 600 - 147 - 12 = 441dp, and
        // 441 × 0.28 ≈ 123.5dp, which beats the 52dp floor at font scale 1.
        val arrivalCardHeight = maxOf(
            (52f * fontScale).dp,
            (maxHeight - squareSize - 12.dp) * 0.28f,
        )
        // The speed card gets whatever height remains, here 441 - 123.5 ≈ 317.5dp, with an 88dp
        // floor scaled by font size. When a floor wins on a short or large-font screen, the cards
        // add up to more than maxHeight, and the scrolling column below keeps the square row
        // reachable.
        val speedCardHeight = maxOf(
            (88f * fontScale).dp,
            maxHeight - squareSize - arrivalCardHeight - 12.dp,
        )

        // Scrolling makes the fixed card heights safe even when they exceed the box, because the
        // extra height scrolls instead of being clipped.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            InstrumentCard(
                modifier = Modifier.fillMaxWidth().height(speedCardHeight),
                accent = true,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label and unit split the header row in a 1 : 0.55 weight ratio, and each
                    // one shrinks its text to fit its share.
                    FittedInstrumentText(
                        text = stringResource(R.string.metric_speed_label),
                        modifier = Modifier.weight(1f).height(20.dp),
                        maximumSp = 16f,
                        color = colors.onSurfaceVariant,
                    )
                    FittedInstrumentText(
                        text = stringResource(R.string.metric_speed_unit),
                        modifier = Modifier.weight(0.55f).height(20.dp),
                        maximumSp = 14f,
                        color = colors.onSurfaceVariant,
                    )
                }
                // weight(1f) gives the speed digits all the card height left after the two 20dp
                // text rows, so the number can grow toward 120sp on tall cards.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    FittedInstrumentText(
                        text = speedText,
                        modifier = Modifier.fillMaxWidth(),
                        maximumSp = 120f,
                        numeric = true,
                        color = colors.primary,
                    )
                }
                // The maximum speed string is inserted into a formatted resource, so the
                // surrounding wording comes from the string file.
                FittedInstrumentText(
                    text = stringResource(R.string.metric_maximum_speed, maximumSpeedText),
                    modifier = Modifier.fillMaxWidth().height(20.dp),
                    maximumSp = 16f,
                    color = colors.onSurfaceVariant,
                )
            }

            InstrumentCard(
                modifier = Modifier.fillMaxWidth().height(arrivalCardHeight),
                accent = false,
            ) {
                // The same card changes meaning by mode: its label shows either recording time or
                // arrival.
                FittedInstrumentText(
                    text = stringResource(
                        if (freeRecording) R.string.metric_recording_time_label
                        else R.string.metric_arrival_label,
                    ),
                    modifier = Modifier.fillMaxWidth().height(18.dp),
                    maximumSp = 15f,
                    color = colors.onSurfaceVariant,
                )
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // When recordingElapsedText returns null, the card shows the unavailable
                    // placeholder instead of an empty box.
                    val mainText = if (freeRecording) {
                        recordingElapsedText(state.recordingElapsedMillis) ?: unavailableText
                    } else {
                        arrivalText
                    }
                    // Free recording shows elapsed time on one line at up to 40sp. A READY arrival
                    // in an active session shows the clock at up to 48sp. Any other arrival text
                    // gets up to 22sp over two lines. In numeric, && binds tighter than ||, so it
                    // reads freeRecording || (READY && sessionActive), which matches the size
                    // choice.
                    FittedInstrumentText(
                        text = mainText,
                        modifier = Modifier.fillMaxWidth(),
                        maximumSp = when {
                            freeRecording -> 40f
                            state.arrival.status == ArrivalStatus.READY && sessionActive -> 48f
                            else -> 22f
                        },
                        numeric = freeRecording || state.arrival.status == ArrivalStatus.READY && sessionActive,
                        maxLines = if (freeRecording) 1 else 2,
                    )
                }
            }

            // Square row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Travelled distance comes from the recording in free-recording mode and from
                // route progress otherwise. A null progress ends up as unavailable text inside
                // DistanceInstrument.
                DistanceInstrument(
                    label = stringResource(R.string.metric_travelled_tile_label),
                    meters = if (freeRecording) {
                        state.recording.distanceMeters
                    } else {
                        state.progress?.travelledDistanceMeters
                    },
                    modifier = Modifier.weight(1f).height(squareSize),
                )
                if (freeRecording) {
                    // Elevation replaces remaining distance only during free recording. It is
                    // formatted by a resource from the raw metre value, and NaN, infinity or a
                    // missing point show unavailable text.
                    val elevationText: String = currentPoint?.elevationMeters
                        ?.takeIf { it.isFinite() }
                        ?.let { stringResource(R.string.metric_elevation_number, it) }
                        ?: unavailableText
                    ValueInstrument(
                        label = stringResource(R.string.metric_elevation_label),
                        value = elevationText,
                        unit = stringResource(R.string.metric_elevation_unit),
                        modifier = Modifier.weight(1f).height(squareSize),
                        valueColor = colors.primary,
                    )
                } else {
                    DistanceInstrument(
                        label = stringResource(R.string.metric_remaining_tile_label),
                        meters = state.progress?.remainingDistanceMeters,
                        modifier = Modifier.weight(1f).height(squareSize),
                        valueColor = colors.primary,
                    )
                }
            }
        }
    }
}

/**
 * Wraps instrument content in a rounded, bordered surface. accent picks the palette's selection
 * border instead of the instrument border, and only the speed card passes true. Merging descendant
 * semantics lets accessibility services read a card's label, value and unit as one node.
 */
@Composable
private fun InstrumentCard(
    modifier: Modifier,
    accent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val borderColor = if (accent) {
        LocalNavigatorPalette.current.selectionBorder
    } else {
        LocalNavigatorPalette.current.instrumentBorder
    }
    Surface(
        modifier = modifier.semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // ColumnScope content lets callers give their value box weight(1f) so it fills the card
        // between fixed-height label rows.
        Column(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            content()
        }
    }
}

/**
 * Converts metres to kilometres before formatting, so 2450.0 m is passed to the resource as 2.45.
 * Null, NaN, infinite or negative distances show unavailable text. The travelled tile keeps the
 * default onSurface colour, and the remaining tile passes primary.
 */
@Composable
private fun DistanceInstrument(
    label: String,
    meters: Double?,
    modifier: Modifier,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    val safeMeters = meters?.takeIf { it.isFinite() && it >= 0.0 }
    val valueText = safeMeters?.let { stringResource(R.string.metric_distance_number, it / 1_000.0) }
        ?: stringResource(R.string.metric_unavailable)
    ValueInstrument(
        label = label,
        value = valueText,
        unit = stringResource(R.string.metric_distance_unit),
        modifier = modifier,
        valueColor = valueColor,
    )
}

/**
 * Lays out a square tile in three bands: a 20dp label, a value that fills the remaining height at
 * up to 48sp in bold monospace, and a 16dp unit.
 */
@Composable
private fun ValueInstrument(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier,
    valueColor: Color,
) {
    InstrumentCard(modifier = modifier) {
        FittedInstrumentText(
            text = label,
            modifier = Modifier.fillMaxWidth().height(20.dp),
            maximumSp = 16f,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            FittedInstrumentText(
                text = value,
                modifier = Modifier.fillMaxWidth(),
                maximumSp = 48f,
                numeric = true,
                color = valueColor,
            )
        }
        FittedInstrumentText(
            text = unit,
            modifier = Modifier.fillMaxWidth().height(16.dp),
            maximumSp = 13f,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Auto-sizes the text in 1sp steps between 8sp (scaled down for font scales above 1) and [maximumSp].
 */
@Composable
private fun FittedInstrumentText(
    text: String,
    modifier: Modifier,
    maximumSp: Float,
    color: Color = MaterialTheme.colorScheme.onSurface,
    numeric: Boolean = false,
    maxLines: Int = 1,
) {
    // Clamping to at least 1 keeps the minimum at 8sp when the user shrinks system fonts, so small
    // font scales never lower the floor.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // sp is multiplied by font scale when drawn, so dividing here keeps the smallest glyphs the
    // same physical size. At font scale 2 the minimum becomes 4sp, which still draws like 8sp at
    // scale 1 and lets large-font users fit long values.
    val minimumSp = 8f / fontScale
    // Text is centred, and numeric values use bold monospace so digits keep equal widths as the
    // value changes.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontWeight = if (numeric) FontWeight.Bold else FontWeight.Medium,
            fontFamily = if (numeric) FontFamily.Monospace else FontFamily.Default,
            textAlign = TextAlign.Center,
        ),
        maxLines = maxLines,
        autoSize = TextAutoSize.StepBased(
            minFontSize = minimumSp.sp,
            maxFontSize = maximumSp.sp,
            stepSize = 1.sp,
        ),
    )
}
