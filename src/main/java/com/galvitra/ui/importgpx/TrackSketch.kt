package com.galvitra.ui.importgpx

import com.galvitra.domain.model.Track
import com.galvitra.ui.map.trackExtent
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.tan

/** A normalized outline of a track, one point list per segment. */
data class TrackSketch(
    val segments: List<List<SketchPoint>> = emptyList(),
)

/** One sketch point; 0..1 on the longer axis, with the top-left corner at 0, 0. */
data class SketchPoint(val x: Float, val y: Float)

/**
 * Prepare a lightweight, square-normalized track outline for previews.
 *
 * Longitude is taken in radians and latitude is projected with Mercator, then both axes are
 * fitted with one common scale so the route is neither squashed nor stretched. Every segment's
 * first and last point are kept, and in between only every n-th point, with n chosen so the
 * whole track yields about 3000 points at most.
 */
internal fun prepareTrackSketch(track: Track, checkActive: () -> Unit = {}): TrackSketch {
    val extent = trackExtent(track) ?: return TrackSketch()
    fun mercator(lat: Double): Double {
        // Clamping keeps the projection finite, since at ±90° the tangent diverges and the
        // logarithm blows up.
        val radians = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        return ln(tan(radians / 2 + Math.PI / 4))
    }
    val topY = mercator(extent.north)
    val bottomY = mercator(extent.south)
    val widthUnits = Math.toRadians(extent.east - extent.west)
    val heightUnits = topY - bottomY
    // The floor stops a division by zero when every point shares one position.
    val scale = max(widthUnits, heightUnits).coerceAtLeast(1e-6)
    val totalPoints = track.segments.sumOf { it.points.size }
    // For example, 7,500 points give a stride of 3, while up to 3,000 points keep every point.
    val stride = ceil(totalPoints / 3_000.0).toInt().coerceAtLeast(1)
    val segments = track.segments.filter { it.points.isNotEmpty() }.map { segment ->
        checkActive()
        segment.points.mapIndexedNotNull { index, point ->
            if (index != 0 && index != segment.points.lastIndex && index % stride != 0) return@mapIndexedNotNull null
            // Preserve a line crossing the antimeridian by anchoring around the west edge.
            val normalizedLongitude = if (point.longitude == 180.0) -180.0 else point.longitude
            // Longitudes below the west edge gain 360, so x stays non-negative.
            val longitude =
                if (normalizedLongitude < extent.west) normalizedLongitude + 360.0 else normalizedLongitude
            val x = Math.toRadians(longitude - extent.west)
            // The longer span fills 0..1 and the shorter one is centred on 0.5.
            SketchPoint(
                x = ((x - widthUnits / 2.0) / scale + 0.5).toFloat(),
                y = (((topY + bottomY) / 2.0 - mercator(point.latitude)) / scale + 0.5).toFloat(),
            )
        }
    }
    return TrackSketch(segments = segments)
}
