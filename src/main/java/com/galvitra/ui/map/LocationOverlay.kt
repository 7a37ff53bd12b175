/*
 * Draws the current location on a MapLibre style as one GeoJSON point source feeding three layers:
 * a halo circle, a plain dot and a rotated arrow icon. A feature gets a "bearing" property only
 * when its heading is usable, and the dot and arrow layers filter on that property so at most one
 * of them shows. updateLocationOverlay creates the source and layers on the first fix, then only
 * replaces the feature, and removes them all when the location becomes null. The arrow layer looks
 * up its icon by DIRECTION_IMAGE, so a bitmap such as locationDirectionImage's must be registered
 * in the style under that name.
 */
package com.galvitra.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.galvitra.domain.model.LocationPoint
import com.galvitra.ui.theme.MapPalette
import kotlin.math.roundToInt
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconRotate
import org.maplibre.android.style.layers.PropertyFactory.iconRotationAlignment
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

private const val LOCATION_SOURCE = "current-location"
private const val HALO_LAYER = "current-location-halo"
const val LOCATION_LAYER = "current-location-marker"
private const val DIRECTION_LAYER = "current-location-direction"
const val DIRECTION_IMAGE = "current-location-direction-image"
/**
 * Below this speed a reported bearing is not shown, and the dot replaces the arrow.
 */
private const val MIN_DIRECTION_SPEED_METERS_PER_SECOND = 0.8f

fun locationDirectionImage(density: Float, colors: MapPalette): Bitmap {
    // The arrow is drawn on a 36-unit grid scaled to pixels; e.g. density 2 gives a 72 px bitmap.
    val size = (36 * density).roundToInt().coerceAtLeast(1)
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        // Bitmap density is given in dpi against the 160 dpi baseline, matching the scale used for
        // size.
        setDensity((160 * density).roundToInt())
        val canvas = Canvas(this)
        canvas.scale(size / 36f, size / 36f)
        // Arrowhead pointing up at zero rotation, with a notch at the tail.
        val arrow = Path().apply {
            moveTo(18f, 2f)
            lineTo(32f, 32f)
            lineTo(18f, 26f)
            lineTo(4f, 32f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(colors.location)
        }
        canvas.drawPath(arrow, paint)
        // The same path is stroked after the fill to add an outline.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.5f
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = Color.parseColor(colors.locationOutline)
        canvas.drawPath(arrow, paint)
    }
}

/**
 * Recolors existing layers only; before the first fix getLayer returns null and nothing changes.
 * The arrow's colors live in its bitmap, so they are not touched here.
 */
fun updateLocationColors(style: Style, colors: MapPalette) {
    style.getLayer(HALO_LAYER)?.setProperties(circleColor(colors.locationHalo))
    style.getLayer(LOCATION_LAYER)?.setProperties(
        circleColor(colors.location),
        circleStrokeColor(colors.locationOutline),
    )
}

fun locationFeature(location: LocationPoint): Feature {
    val feature = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
    location.bearingDegrees
        ?.takeIf { it.isFinite() }
        ?.takeIf {
            // A null speed keeps the bearing; only a known speed below 0.8 m/s drops it.
            location.speedMetersPerSecond == null || location.speedMetersPerSecond >= MIN_DIRECTION_SPEED_METERS_PER_SECOND
        }
        ?.let { bearing -> feature.addNumberProperty("bearing", ((bearing % 360f) + 360f) % 360f) }
    return feature
}

fun updateLocationOverlay(style: Style, location: LocationPoint?, colors: MapPalette) {
    // Whether the source exists tells whether the layers were already added.
    val source = style.getSource(LOCATION_SOURCE) as? GeoJsonSource
    if (location == null) {
        if (source != null) {
            // Layers are removed before the source they read from.
            style.removeLayer(DIRECTION_LAYER)
            style.removeLayer(LOCATION_LAYER)
            style.removeLayer(HALO_LAYER)
            style.removeSource(LOCATION_SOURCE)
        }
        return
    }
    val feature = locationFeature(location)
    if (source == null) {
        // Layers are added in draw order, so the halo sits under the dot and the arrow.
        style.addSource(GeoJsonSource(LOCATION_SOURCE, feature))
        style.addLayer(CircleLayer(HALO_LAYER, LOCATION_SOURCE).withProperties(
            circleColor(colors.locationHalo),
            circleRadius(19f),
        ))
        style.addLayer(CircleLayer(LOCATION_LAYER, LOCATION_SOURCE).apply {
            setFilter(Expression.not(Expression.has("bearing")))
        }.withProperties(
            circleColor(colors.location),
            circleRadius(10f),
            circleStrokeColor(colors.locationOutline),
            circleStrokeWidth(3f),
        ))
        // Map rotation alignment keeps the arrow on its geographic bearing as the map turns.
        style.addLayer(SymbolLayer(DIRECTION_LAYER, LOCATION_SOURCE).apply {
            setFilter(Expression.has("bearing"))
        }.withProperties(
            iconImage(DIRECTION_IMAGE),
            iconRotate(Expression.get("bearing")),
            iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
            iconAllowOverlap(true),
            iconIgnorePlacement(true),
        ))
    } else {
        // Later fixes only swap the feature; colors change through updateLocationColors.
        source.setGeoJson(feature)
    }
}
