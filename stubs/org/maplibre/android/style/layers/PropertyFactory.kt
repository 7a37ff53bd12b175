// Stand-in for MapLibre's org.maplibre.android.style.layers.PropertyFactory: builds the paint and
// layout property values the app sets, named as in the style spec.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Builds paint or layout values keyed by style-spec name for Layer.setProperties; unlike MapLibre,
 * which overloads each property for several value types including Expression, this stub takes one
 * type each, icon-rotate only an Expression.
 */
object PropertyFactory {
    @JvmStatic fun lineColor(value: String) = PaintPropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PaintPropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = LayoutPropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = LayoutPropertyValue("line-join", value)
    @JvmStatic fun circleColor(value: String) = PaintPropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PaintPropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PaintPropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PaintPropertyValue("circle-stroke-width", value)
    @JvmStatic fun symbolPlacement(value: String) = LayoutPropertyValue("symbol-placement", value)
    @JvmStatic fun symbolSpacing(value: Float) = LayoutPropertyValue("symbol-spacing", value)
    @JvmStatic fun iconImage(value: String) = LayoutPropertyValue("icon-image", value)
    @JvmStatic fun iconSize(value: Float) = LayoutPropertyValue("icon-size", value)
    @JvmStatic fun iconRotate(value: Expression) = LayoutPropertyValue("icon-rotate", value)
    @JvmStatic fun iconRotationAlignment(value: String) = LayoutPropertyValue("icon-rotation-alignment", value)
    @JvmStatic fun iconPitchAlignment(value: String) = LayoutPropertyValue("icon-pitch-alignment", value)
    @JvmStatic fun iconKeepUpright(value: Boolean) = LayoutPropertyValue("icon-keep-upright", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = LayoutPropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = LayoutPropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconPadding(value: Float) = LayoutPropertyValue("icon-padding", value)
    @JvmStatic fun iconAnchor(value: String) = LayoutPropertyValue("icon-anchor", value)
}
