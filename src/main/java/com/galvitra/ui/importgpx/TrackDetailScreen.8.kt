package com.galvitra.ui.importgpx

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.data.maps.OfflineMap
import com.galvitra.ui.map.MapView
import com.galvitra.ui.theme.LocalNavigatorPalette
import kotlin.math.min

@Composable
internal fun ColumnScope.trackPreviewContent(
    map: OfflineMap?,
    detail: TrackDetailUiState,
    onMapError: (String) -> Unit,
    overviewDescription: String,
) {
    if (map != null && detail.mapError == null) {
        // Keying on the map file and track id builds a new MapView when either changes, rather
        // than reusing one set up for the previous map or track.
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
        // The hint is shown only when there is no map error.
        Text(
            text = detail.mapError ?: stringResource(R.string.detail_map_hint),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // This condition must match the branch above so the legend describes the preview actually
    // shown.
    Text(
        text = stringResource(
            if (map != null && detail.mapError == null) R.string.detail_overview_legend
            else R.string.detail_sketch_legend,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SketchPreview(sketch: TrackSketch) {
    val palette = LocalNavigatorPalette.current
    // parseColor throws if the palette string is not a valid color.
    val lineColor = Color(android.graphics.Color.parseColor(palette.map.track))
    val startColor = palette.gpsActive
    val finishColor = palette.danger
    val description = stringResource(R.string.detail_overview)
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(24.dp)
                .semantics { contentDescription = description },
        ) {
            // Drawing into a square keeps the sketch's proportions. On a 300×172 px canvas, side
            // is 172 and points shift 64 px right to center it.
            val side = min(size.width, size.height)
            sketch.segments.forEach { segment ->
                if (segment.size == 1) {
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
                    if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                }
                drawPath(
                    path = path,
                    color = lineColor,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // Markers are drawn after all segments so they sit on top. The smaller finish dot is
            // drawn last, so it stays visible when a track ends where it began. An empty sketch
            // draws no markers.
            sketch.segments.firstOrNull()?.firstOrNull()?.let { point ->
                drawCircle(startColor, 7.dp.toPx(), sketchOffset(side, point))
            }
            sketch.segments.lastOrNull()?.lastOrNull()?.let { point ->
                drawCircle(finishColor, 4.dp.toPx(), sketchOffset(side, point))
            }
        }
    }
}

// Maps a normalized sketch point into the centered square of the canvas.
private fun DrawScope.sketchOffset(side: Float, point: SketchPoint): Offset = Offset(
    x = (this.size.width - side) / 2f + point.x * side,
    y = (this.size.height - side) / 2f + point.y * side,
)
