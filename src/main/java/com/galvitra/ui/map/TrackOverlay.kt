/*
 * Turns a Track into ready-made GeoJSON collections and a bounding extent, then puts them into a
 * MapLibre style as sources and layers that sit under the location layer. prepareTrackOverlay does
 * the geometry work once. replaceTrackOverlay tears down and rebuilds every track source and layer
 * from that result. updateTrackOverlayColors and updateTrackProgressOverlay only adjust layers and
 * sources that already exist, and quietly skip any that are missing. So they have an effect only
 * after replaceTrackOverlay has added a track.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import com.galvitra.domain.model.TrackSegment
import com.galvitra.navigation.distanceMeters
import com.galvitra.navigation.longitudeDeltaDegrees
import com.galvitra.ui.theme.MapPalette
import kotlin.math.max
import kotlin.math.min
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Runs each preparation step once, and bundles the results for replaceTrackOverlay and
 * updateTrackProgressOverlay to use.
 */
fun prepareTrackOverlay(track: Track): PreparedTrackOverlay =
    PreparedTrackOverlay(
        lines = lineFeatures(track),
        points = singlePointFeatures(track),
        extent = trackExtent(track),
        progress = prepareTrackProgress(track),
        markers = trackMarkers(track),
    )

internal fun trackMarkers(track: Track): FeatureCollection {
    // The start is the first point of the first non-empty segment. A track with no points gets an
    // empty marker collection.
    val start = track.segments.firstNotNullOfOrNull { it.points.firstOrNull() } ?: return FeatureCollection.fromFeatures(emptyList())
    // The !! cannot fail here, because a segment that supplied a first point also has a last
    // point.
    val finish = track.segments.asReversed().firstNotNullOfOrNull { it.points.lastOrNull() }!!
    // Start and finish within 15 m share a single loop marker.
    val sameLocation = distanceMeters(start.latitude, start.longitude, finish.latitude, finish.longitude) <= 15.0
    return FeatureCollection.fromFeatures(
        if (sameLocation) {
            // The type strings match the filter values of the gpx-marker-* symbol layers built in
            // replaceTrackOverlay.
            listOf(marker(start, "start_finish"))
        } else {
            listOf(marker(start, "start"), marker(finish, "finish"))
        }
    )
}

private fun marker(position: TrackPoint, type: String): Feature =
    Feature.fromGeometry(Point.fromLngLat(position.longitude, position.latitude)).apply {
        // The symbol layers filter on this "marker" property to choose an icon.
        addStringProperty("marker", type)
    }

/**
 * Returns null when the track has no points. Longitude 180 is folded to -180 so that meridian is
 * counted only once.
 */
internal fun trackExtent(track: Track): TrackExtent? {
    var north = Double.NEGATIVE_INFINITY
    var east = Double.NEGATIVE_INFINITY
    var south = Double.POSITIVE_INFINITY
    var west = Double.POSITIVE_INFINITY
    track.segments.forEach { segment ->
        segment.points.forEach { point ->
            val longitude = if (point.longitude == 180.0) -180.0 else point.longitude
            north = max(north, point.latitude)
            east = max(east, longitude)
            south = min(south, point.latitude)
            west = min(west, longitude)
        }
    }
    // north is still negative infinity only if the loops never saw a point.
    if (north == Double.NEGATIVE_INFINITY) return null
    // A span of at most 180 degrees becomes a plain box. For example, longitudes -10 to 20 give
    // west -10 and east 20.
    if (east - west <= 180.0) return TrackExtent(north, east, south, west)

    // The track may cross the antimeridian: collect the covered longitude spans
    // and place the extent outside the widest uncovered gap.
    val intervals = buildList {
        // Each pair of consecutive points becomes an interval whose end is the previous longitude
        // shifted by longitudeDeltaDegrees, so the end may fall outside [-180, 180].
        track.segments.forEach { segment ->
            var previous: Double? = null
            segment.points.forEach { point ->
                val longitude = if (point.longitude == 180.0) -180.0 else point.longitude
                // The first point of a segment yields a zero-length interval, so a one-point
                // segment still counts as covered.
                val start = previous ?: longitude
                val end = start + longitudeDeltaDegrees(start, longitude)
                val low = min(start, end)
                val high = max(start, end)
                when {
                    // Out-of-range intervals are split at the antimeridian. For example, 170 to
                    // 190 becomes 170..180 plus -180..-170.
                    low < -180.0 -> {
                        add(-180.0 to high)
                        add(low + 360.0 to 180.0)
                    }
                    high > 180.0 -> {
                        add(low to 180.0)
                        add(-180.0 to high - 360.0)
                    }
                    else -> add(low to high)
                }
                previous = longitude
            }
        }
    }.sortedBy { it.first }
    // This sweeps the intervals sorted by start. coveredEast is the furthest east longitude
    // reached so far.
    var coveredEast = intervals.first().second
    var largestGap = 0.0
    var gapStart = west
    var gapEnd = east
    intervals.drop(1).forEach { (start, end) ->
        val gap = start - coveredEast
        if (gap > largestGap) {
            largestGap = gap
            gapStart = start
            // The extent runs east from this interval, across 180, to coveredEast plus 360. For
            // intervals [-180,-170] and [170,180], this gives west 170 and east 190.
            gapEnd = coveredEast + 360.0
        }
        coveredEast = max(coveredEast, end)
    }
    // This is the gap from the last covered longitude around to the first interval's start. If it
    // is the largest, the track needs no wrapping and gets an ordinary west-to-east box.
    val wrapGap = intervals.first().first + 360.0 - coveredEast
    if (wrapGap > largestGap) {
        gapStart = intervals.first().first
        gapEnd = coveredEast
    } else if (largestGap == 0.0) {
        gapStart = -180.0
        gapEnd = 180.0
    }
    return TrackExtent(north, gapEnd, south, gapStart)
}

/**
 * Each segment with at least two distinct positions becomes one LineString.
 */
internal fun lineFeatures(track: Track): FeatureCollection =
    FeatureCollection.fromFeatures(
        track.segments
            .filter(::hasLine)
            .map { segment ->
                Feature.fromGeometry(
                    LineString.fromLngLats(segment.points.map { point -> Point.fromLngLat(point.longitude, point.latitude) })
                )
            }
    )

/**
 * A segment whose points all share one position becomes a single Point, so it still shows up as a
 * circle.
 */
internal fun singlePointFeatures(track: Track): FeatureCollection =
    FeatureCollection.fromFeatures(
        track.segments
            .filter { it.points.isNotEmpty() && !hasLine(it) }
            .map { segment ->
                val point = segment.points.first()
                Feature.fromGeometry(Point.fromLngLat(point.longitude, point.latitude))
            }
    )

private fun hasLine(segment: TrackSegment): Boolean {
    // An empty segment has no line. Otherwise a segment has a line if any point differs from its
    // first point.
    val first = segment.points.firstOrNull() ?: return false
    return segment.points.any { point ->
        point.latitude != first.latitude || point.longitude != first.longitude
    }
}

/**
 * Layers are removed before sources, because each source is still used by its layers until they
 * are gone. A null track leaves the style with no track overlay.
 */
fun replaceTrackOverlay(style: Style, track: PreparedTrackOverlay?, colors: MapPalette) {
    style.removeLayer(LINE_LAYER)
    style.removeLayer(LINE_CASING_LAYER)
    style.removeLayer(POINT_LAYER)
    style.removeLayer(FUTURE_LAYER)
    style.removeLayer(PARTIAL_LAYER)
    style.removeLayer(ARROWS_LAYER)
    listOf("start", "finish", "start_finish").forEach { style.removeLayer("gpx-marker-$it") }
    style.removeSource(LINE_SOURCE)
    style.removeSource(POINT_SOURCE)
    style.removeSource(PROGRESS_SOURCE)
    style.removeSource(PARTIAL_SOURCE)
    style.removeSource(MARKER_SOURCE)
    if (track == null) return
    // features() can be null, and that case is treated the same as empty.
    if (track.lines.features()?.isNotEmpty() == true) {
        style.addSource(GeoJsonSource(LINE_SOURCE, track.lines))
        // The casing is wider than the line by the outline width on each side. A track width of 5
        // gives 9.
        addBelowLocation(
            style,
            LineLayer(LINE_CASING_LAYER, LINE_SOURCE).withProperties(
                PropertyFactory.lineColor(colors.trackOutline),
                PropertyFactory.lineWidth(colors.trackWidth + TRACK_OUTLINE_WIDTH * 2),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        // This layer paints the whole track in the passed color. The future layers added above it
        // repaint the part not yet reached.
        addBelowLocation(
            style,
            LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                PropertyFactory.lineColor(colors.trackPassed),
                PropertyFactory.lineWidth(colors.trackWidth),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        // The progress source holds features carrying TRACK_CHUNK_START, which FUTURE_LAYER
        // filters on.
        style.addSource(GeoJsonSource(PROGRESS_SOURCE, track.progress.features))
        // This source starts empty, and updateTrackProgressOverlay fills it later.
        style.addSource(GeoJsonSource(PARTIAL_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        // The starting threshold of -1.0 is the same one updateTrackProgressOverlay uses for a
        // null position. Until a position arrives, every feature whose chunk start is at least -1
        // is drawn.
        addBelowLocation(
            style,
            LineLayer(FUTURE_LAYER, PROGRESS_SOURCE)
                .withFilter(Expression.gte(Expression.get(TRACK_CHUNK_START), Expression.literal(-1.0)))
                .withProperties(
                    PropertyFactory.lineColor(colors.track),
                    PropertyFactory.lineWidth(colors.trackWidth),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ),
        )
        addBelowLocation(
            style,
            LineLayer(PARTIAL_LAYER, PARTIAL_SOURCE).withProperties(
                PropertyFactory.lineColor(colors.track),
                PropertyFactory.lineWidth(colors.trackWidth),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        // The arrows follow LINE_SOURCE and appear only from zoom 10. Because they do not allow
        // overlap, they can be thinned out where space is tight.
        addBelowLocation(
            style,
            SymbolLayer(ARROWS_LAYER, LINE_SOURCE).withProperties(
                PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                PropertyFactory.symbolSpacing(120f),
                PropertyFactory.iconImage(TRACK_ARROW_IMAGE),
                PropertyFactory.iconSize(0.85f),
                PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
                PropertyFactory.iconKeepUpright(false),
                PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconPadding(12f),
            ).apply { minZoom = 10f },
        )
    }
    // Lone points get a circle layer only when at least one point feature exists.
    if (track.points.features()?.isNotEmpty() == true) {
        style.addSource(GeoJsonSource(POINT_SOURCE, track.points))
        addBelowLocation(
            style,
            CircleLayer(POINT_LAYER, POINT_SOURCE).withProperties(
                PropertyFactory.circleColor(colors.track),
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleStrokeColor(colors.trackOutline),
                PropertyFactory.circleStrokeWidth(2f),
            ),
        )
    }
    // The marker source and its three layers are added for any non-null track. Each layer filters
    // on its own marker type.
    style.addSource(GeoJsonSource(MARKER_SOURCE, track.markers))
    listOf(
        "start" to TRACK_START_IMAGE,
        "finish" to TRACK_FINISH_IMAGE,
        "start_finish" to TRACK_LOOP_IMAGE,
    ).forEach { (type, image) ->
        addBelowLocation(
            style,
            SymbolLayer("gpx-marker-$type", MARKER_SOURCE)
                .withFilter(Expression.eq(Expression.get("marker"), Expression.literal(type)))
                .withProperties(
                    PropertyFactory.iconImage(image),
                    PropertyFactory.iconSize(1f),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT),
                ),
        )
    }
}

// Keeps track layers underneath the current location marker when it exists.
private fun addBelowLocation(style: Style, layer: Layer) {
    // addLayerBelow puts each new layer directly under the location layer. Layers added later
    // therefore sit above the ones added earlier.
    if (style.getLayer(LOCATION_LAYER) == null) {
        style.addLayer(layer)
    } else {
        style.addLayerBelow(layer, LOCATION_LAYER)
    }
}

/**
 * These colors and widths must stay the same as the ones set in replaceTrackOverlay. Arrow and
 * marker layers are left unchanged, and the circle radius is not touched.
 */
fun updateTrackOverlayColors(style: Style, colors: MapPalette) {
    style.getLayer(LINE_CASING_LAYER)?.setProperties(
        PropertyFactory.lineColor(colors.trackOutline),
        PropertyFactory.lineWidth(colors.trackWidth + TRACK_OUTLINE_WIDTH * 2),
    )
    style.getLayer(LINE_LAYER)?.setProperties(
        PropertyFactory.lineColor(colors.trackPassed),
        PropertyFactory.lineWidth(colors.trackWidth),
    )
    style.getLayer(FUTURE_LAYER)?.setProperties(
        PropertyFactory.lineColor(colors.track),
        PropertyFactory.lineWidth(colors.trackWidth),
    )
    style.getLayer(PARTIAL_LAYER)?.setProperties(
        PropertyFactory.lineColor(colors.track),
        PropertyFactory.lineWidth(colors.trackWidth),
    )
    style.getLayer(POINT_LAYER)?.setProperties(
        PropertyFactory.circleColor(colors.track),
        PropertyFactory.circleStrokeColor(colors.trackOutline),
    )
}

/**
 * Raising the filter threshold to the current distance hides the chunks whose start lies below it,
 * which lets the passed-color LINE_LAYER show through. A null position goes back to -1. The
 * partial source is replaced with whatever partialFutureFeatures returns for the position.
 */
fun updateTrackProgressOverlay(style: Style, track: PreparedTrackOverlay, position: TrackOverlayPosition?) {
    (style.getLayer(FUTURE_LAYER) as? LineLayer)?.setFilter(
        Expression.gte(
            Expression.get(TRACK_CHUNK_START),
            Expression.literal(position?.distanceMeters ?: -1.0),
        ),
    )
    (style.getSource(PARTIAL_SOURCE) as? GeoJsonSource)?.setGeoJson(track.progress.partialFutureFeatures(position))
}

/**
 * These image ids are referenced by name from the arrow and marker symbol layers.
 */
const val TRACK_ARROW_IMAGE = "gpx-direction-arrow-image"
const val TRACK_START_IMAGE = "gpx-start-image"
const val TRACK_FINISH_IMAGE = "gpx-finish-image"
const val TRACK_LOOP_IMAGE = "gpx-loop-image"

private const val LINE_SOURCE = "gpx-lines"
private const val LINE_CASING_LAYER = "gpx-line-casing"
private const val LINE_LAYER = "gpx-line"
private const val POINT_SOURCE = "gpx-single-points"
private const val POINT_LAYER = "gpx-single-point"
private const val PROGRESS_SOURCE = "gpx-progress-chunks"
private const val FUTURE_LAYER = "gpx-future-line"
private const val PARTIAL_SOURCE = "gpx-future-partial"
private const val PARTIAL_LAYER = "gpx-future-partial-line"
private const val ARROWS_LAYER = "gpx-direction-arrows"
private const val MARKER_SOURCE = "gpx-endpoints"
/**
 * This width is added on each side of the track width for the casing layer.
 */
private const val TRACK_OUTLINE_WIDTH = 2f
