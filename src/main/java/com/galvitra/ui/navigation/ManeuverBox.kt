/*
 * Renders the navigation maneuver card from a TrackGuidance: ManeuverBox picks a status or turn
 * label, then draws a square card holding a symbol, that label, the distance and, when prominent,
 * an approach bar, with an optional smaller card below for the following maneuver. ManeuverSymbol
 * shows a vector arrow from ManeuverArrow, or placeholder text when guidance is not ACTIVE or has
 * no maneuver. ManeuverDistance shows a rounded distance only for ACTIVE guidance with a finite,
 * non-negative distance. Colors come from LocalNavigatorPalette, except that OFF_TRACK switches
 * the card to the danger color with white content. The prominent flag enlarges the arrow and
 * distance text, adds a border and enables the approach bar.
 */
package com.galvitra.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvitra.R
import com.galvitra.navigation.GuidanceStatus
import com.galvitra.navigation.Maneuver
import com.galvitra.navigation.SecondaryManeuver
import com.galvitra.navigation.TrackGuidance
import com.galvitra.ui.theme.LocalNavigatorPalette
import kotlin.math.hypot
import kotlin.math.roundToInt

@Composable
fun ManeuverBox(
    guidance: TrackGuidance,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    boxSize: Dp = 128.dp,
) {
    val palette = LocalNavigatorPalette.current
    // Non-ACTIVE statuses each have a fixed message and ignore the maneuver; only ACTIVE looks at
    // the maneuver, where a null maneuver reads the same as STRAIGHT.
    val label = stringResource(
        when (guidance.status) {
            GuidanceStatus.WAITING_FOR_GPS -> R.string.guidance_waiting
            GuidanceStatus.CHECKING_TRACK -> R.string.guidance_checking
            GuidanceStatus.MATCHING_TRACK -> R.string.guidance_matching
            GuidanceStatus.REVERSE_DIRECTION -> R.string.guidance_reverse
            GuidanceStatus.OFF_TRACK -> R.string.off_track_alert
            GuidanceStatus.SEGMENT_END -> R.string.guidance_segment_end
            GuidanceStatus.TRACK_END -> R.string.guidance_track_end
            GuidanceStatus.ACTIVE -> when (guidance.maneuver) {
                Maneuver.SLIGHT_LEFT -> R.string.guidance_slight_left
                Maneuver.SLIGHT_RIGHT -> R.string.guidance_slight_right
                Maneuver.LEFT -> R.string.guidance_left
                Maneuver.RIGHT -> R.string.guidance_right
                Maneuver.HAIRPIN_LEFT -> R.string.guidance_hairpin_left
                Maneuver.HAIRPIN_RIGHT -> R.string.guidance_hairpin_right
                Maneuver.STRAIGHT, null -> R.string.guidance_straight
            }
        },
    )
    // The follow-up card appears only while guidance is ACTIVE and the current maneuver is an
    // actual turn, so a STRAIGHT or missing current maneuver hides it even when a second maneuver
    // exists.
    val second = guidance.secondManeuver.takeIf {
        guidance.status == GuidanceStatus.ACTIVE &&
            guidance.maneuver != null &&
            guidance.maneuver != Maneuver.STRAIGHT &&
            it != null
    }
    // mergeDescendants makes accessibility services read the main card and the follow-up card as
    // one node.
    Column(
        modifier = modifier
            .width(boxSize)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.size(boxSize),
            shape = RoundedCornerShape(8.dp),
            color = if (guidance.status == GuidanceStatus.OFF_TRACK) {
                palette.danger
            } else {
                palette.maneuverBackground
            },
            contentColor = if (guidance.status == GuidanceStatus.OFF_TRACK) {
                Color.White
            } else {
                palette.maneuverContent
            },
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            border = if (prominent) {
                BorderStroke(1.dp, palette.maneuverArrow)
            } else {
                null
            },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly,
            ) {
                // BoxWithConstraints takes the space left after the label and distance rows via
                // weight, so the arrow can be capped to what actually fits.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // Prominent arrows scale with the card, e.g. 128dp gives about 58.9dp and
                    // 200dp gives 92dp; the size is then clamped to the available width and
                    // height.
                    val arrowSize = if (prominent) boxSize * 0.46f else 58.dp
                    ManeuverSymbol(
                        guidance = guidance,
                        modifier = Modifier.size(minOf(maxWidth, maxHeight, arrowSize)),
                    )
                }
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (guidance.status == GuidanceStatus.ACTIVE) 1 else 2,
                )
                ManeuverDistance(
                    guidance = guidance,
                    prominentSize = if (prominent) boxSize else null,
                )
                if (prominent) {
                    // A null fraction from maneuverApproachFraction means no bar is drawn at all,
                    // rather than an empty track.
                    maneuverApproachFraction(guidance)?.let { ManeuverApproachBar(it) }
                }
            }
        }
        if (second != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = palette.maneuverBackground,
                contentColor = palette.maneuverContent,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp,
                border = null,
            ) {
                // The row supplies its own accessibility description, replacing the texts it
                // contains.
                SecondaryManeuverRow(second, Modifier.padding(6.dp))
            }
        }
    }
}

@Composable
private fun SecondaryManeuverRow(second: SecondaryManeuver, modifier: Modifier) {
    // Rounds to the nearest 5 m with a floor of 5, e.g. 13 m gives 2.6 → 3 → 15 m, and 2 m gives
    // 0.4 → 0 → 5 m, so the text never reads 0.
    val meters = ((second.distanceAfterMeters / 5.0).roundToInt() * 5).coerceAtLeast(5)
    val directionLabel = stringResource(
        when (second.maneuver) {
            Maneuver.SLIGHT_LEFT -> R.string.guidance_slight_left
            Maneuver.SLIGHT_RIGHT -> R.string.guidance_slight_right
            Maneuver.LEFT -> R.string.guidance_left
            Maneuver.RIGHT -> R.string.guidance_right
            Maneuver.HAIRPIN_LEFT -> R.string.guidance_hairpin_left
            Maneuver.HAIRPIN_RIGHT -> R.string.guidance_hairpin_right
            Maneuver.STRAIGHT -> R.string.guidance_straight
        },
    )
    // The same rounded meters value picks the plural form and fills the text, so what is spoken
    // matches the visible number.
    val description = pluralStringResource(
        R.plurals.guidance_second_description, meters, directionLabel, meters,
    )
    // clearAndSetSemantics drops the arrow and text from the accessibility tree and exposes only
    // the combined description.
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ManeuverArrow(second.maneuver, Modifier.size(20.dp))
        Text(
            text = stringResource(R.string.guidance_second_after, meters),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun ManeuverApproachBar(fraction: Float) {
    val palette = LocalNavigatorPalette.current
    val color = palette.maneuverArrow
    val description = stringResource(R.string.guidance_approach)
    // The progress range info lets accessibility services announce the fraction as progress from 0
    // to 1.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .semantics {
                contentDescription = description
                progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
            },
    ) {
        // A faint full-width track is drawn first, then the filled part over it, its width scaled
        // by the fraction, e.g. 0.25 covers the left quarter.
        drawRect(color.copy(alpha = 0.18f))
        drawRect(color, size = Size(size.width * fraction, size.height))
    }
}

@Composable
private fun ManeuverSymbol(guidance: TrackGuidance, modifier: Modifier) {
    // The placeholder text takes neither the modifier nor the size, so it is laid out at its
    // natural text size inside the centered box.
    if (guidance.status != GuidanceStatus.ACTIVE || guidance.maneuver == null) {
        val text = stringResource(R.string.metric_unavailable)
        // White matches the OFF_TRACK card's content color; other statuses use the arrow color.
        val color = if (guidance.status == GuidanceStatus.OFF_TRACK) {
            Color.White
        } else {
            LocalNavigatorPalette.current.maneuverArrow
        }
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.headlineLarge,
        )
        return
    }
    ManeuverArrow(maneuver = guidance.maneuver, modifier = modifier)
}

@Composable
private fun ManeuverDistance(guidance: TrackGuidance, prominentSize: Dp? = null) {
    if (guidance.status != GuidanceStatus.ACTIVE) return
    val meters = guidance.distanceMeters ?: return
    // NaN, infinite and negative distances hide the row rather than showing a bogus value.
    if (!meters.isFinite() || meters < 0.0) return
    val distanceStyle = if (prominentSize == null) {
        MaterialTheme.typography.titleLarge
    } else {
        // Prominent text scales with the card at size/5.5 capped at 34, e.g. 128dp gives about
        // 23.3 and 200dp gives 34; dividing by fontScale keeps the rendered size fixed in dp
        // regardless of the user's font scaling.
        val fontSizeDp = minOf(34f, prominentSize.value / 5.5f)
        val fontSizeSp = fontSizeDp / LocalDensity.current.fontScale
        MaterialTheme.typography.headlineMedium.copy(
            fontSize = fontSizeSp.sp,
            lineHeight = (fontSizeSp * 1.15f).sp,
        )
    }
    // From 1000 m upward the value is passed in kilometers as a Double, e.g. 1234 m passes 1.234,
    // and the string resource formats it.
    val text = if (meters >= 1000.0) {
        stringResource(R.string.guidance_distance_km, meters / 1000.0)
    } else {
        // Below a kilometer, distances round to the nearest 5 m, e.g. 347 m gives 69.4 → 69 → 345
        // m; values from 997.5 up round to 1000 and still use the meter string.
        val roundedMeters = ((meters / 5.0).roundToInt() * 5)
        stringResource(R.string.guidance_distance_m, roundedMeters)
    }
    Text(
        text = text,
        color = if (prominentSize == null) {
            LocalNavigatorPalette.current.maneuverContent
        } else {
            LocalNavigatorPalette.current.maneuverDistance
        },
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = distanceStyle,
    )
}

@Composable
private fun ManeuverArrow(maneuver: Maneuver, modifier: Modifier) {
    val color = LocalNavigatorPalette.current.maneuverArrow
    Canvas(modifier = modifier) {
        // Left turns reuse the right-turn shapes flipped horizontally through point, so each shape
        // is defined only once.
        val mirrored = maneuver == Maneuver.SLIGHT_LEFT ||
            maneuver == Maneuver.LEFT ||
            maneuver == Maneuver.HAIRPIN_LEFT

        // Takes coordinates as fractions of the canvas (0..1) and maps them to pixels, flipping x
        // when mirrored.
        fun point(x: Float, y: Float): Offset = Offset(
            x = (if (mirrored) 1f - x else x) * size.width,
            y = y * size.height,
        )

        val shaft = Path()
        // These defaults are the STRAIGHT geometry: the tip sits at the top and the direction
        // point lies below it on the shaft.
        var head = point(0.5f, 0.15f)
        var headDirection = point(0.5f, 0.55f)
        when (maneuver) {
            Maneuver.SLIGHT_LEFT, Maneuver.SLIGHT_RIGHT -> {
                shaft.moveTo(point(0.32f, 0.88f))
                shaft.lineTo(point(0.32f, 0.62f))
                shaft.quadraticTo(point(0.32f, 0.50f), point(0.43f, 0.39f))
                shaft.lineTo(point(0.77f, 0.15f))
                head = point(0.77f, 0.15f)
                // headDirection is a point back along the final shaft segment, used only to orient
                // the arrowhead.
                headDirection = point(0.43f, 0.39f)
            }
            Maneuver.LEFT, Maneuver.RIGHT -> {
                shaft.moveTo(point(0.30f, 0.88f))
                shaft.lineTo(point(0.30f, 0.45f))
                shaft.quadraticTo(point(0.30f, 0.30f), point(0.45f, 0.30f))
                shaft.lineTo(point(0.83f, 0.30f))
                head = point(0.83f, 0.30f)
                headDirection = point(0.45f, 0.30f)
            }
            Maneuver.HAIRPIN_LEFT, Maneuver.HAIRPIN_RIGHT -> {
                shaft.moveTo(point(0.25f, 0.88f))
                shaft.lineTo(point(0.25f, 0.38f))
                shaft.quadraticTo(point(0.25f, 0.13f), point(0.50f, 0.13f))
                shaft.quadraticTo(point(0.78f, 0.13f), point(0.78f, 0.38f))
                shaft.lineTo(point(0.78f, 0.66f))
                head = point(0.78f, 0.66f)
                headDirection = point(0.78f, 0.38f)
            }
            Maneuver.STRAIGHT -> {
                shaft.moveTo(point(0.50f, 0.88f))
                shaft.lineTo(point(0.50f, 0.15f))
            }
        }

        // The arrowhead is aimed along the vector from headDirection to head; each branch must
        // keep these points distinct, or length is zero and the division yields NaN.
        val dx = head.x - headDirection.x
        val dy = head.y - headDirection.y
        val length = hypot(dx, dy)
        val ux = dx / length
        val uy = dy / length
        val headLength = size.minDimension * 0.20f
        val headWidth = size.minDimension * 0.16f
        // base lies headLength back from the tip along the shaft; normal is perpendicular to it.
        // For STRAIGHT the unit vector is (0,-1), so normal is (headWidth, 0) and the two wings
        // spread horizontally below the tip.
        val base = Offset(head.x - ux * headLength, head.y - uy * headLength)
        val normal = Offset(-uy * headWidth, ux * headWidth)
        // The arrowhead is added as a separate subpath to the same Path, so shaft and head share
        // one stroke with round caps and joins.
        shaft.moveTo(base.x + normal.x, base.y + normal.y)
        shaft.lineTo(head.x, head.y)
        shaft.lineTo(base.x - normal.x, base.y - normal.y)
        // Stroke width scales with the smaller canvas dimension, so the arrow keeps its
        // proportions in non-square boxes.
        drawPath(
            shaft,
            color = color,
            style = Stroke(
                width = size.minDimension * 0.105f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

/**
 * These Offset overloads let the shape code pass results of point directly instead of splitting
 * them into x and y.
 */
private fun Path.moveTo(point: Offset) = moveTo(point.x, point.y)

private fun Path.lineTo(point: Offset) = lineTo(point.x, point.y)

private fun Path.quadraticTo(control: Offset, point: Offset) =
    quadraticTo(control.x, control.y, point.x, point.y)
