/*
 * Computes camera padding for a map of known pixel size. Overlay insets plus an optional margin
 * are cleaned and shared out per axis so that at least 96 pixels, or the whole box if smaller,
 * stay uncovered. In course-up mode an extra top inset is then added.
 */
package com.galvitra.ui.map

import kotlin.math.abs
import kotlin.math.min

data class MapViewport(
    val width: Int = 0,
    val height: Int = 0,
    val overlays: ViewportPadding = ViewportPadding(),
) {
    /** Moves the focus lower in course-up mode and never lets the padding exceed the measured box. */
    fun cameraPadding(courseUp: Boolean = false, margin: Double = 0.0): ViewportPadding {
        val extra = margin.valid()
        val (left, right) = boundPair(
            overlays.left.valid() + extra,
            overlays.right.valid() + extra,
            width,
        )
        val (top, bottom) = boundPair(
            overlays.top.valid() + extra,
            overlays.bottom.valid() + extra,
            height,
        )
        val freeHeight = (height - top - bottom).coerceAtLeast(0.0)
        val lookAhead = if (courseUp) {
            // Example: height 1000, top and bottom 100 give freeHeight 800; min(192, 800 - 96 =
            // 704) adds 192 to top.
            min(freeHeight * 0.24, (freeHeight - min(minimumMapAffordance, height.coerceAtLeast(0))).coerceAtLeast(0.0))
        } else 0.0
        return ViewportPadding(left = left, top = top + lookAhead, right = right, bottom = bottom)
    }

    /**
     * Maps NaN, infinities, zero and negatives to 0.0.
     */
    private fun Double.valid(): Double = if (abs(this) <= Double.MAX_VALUE && this > 0.0) this else 0.0

    private fun boundPair(first: Double, second: Double, dimension: Int): Pair<Double, Double> {
        // Example: width 400, left 300, right 200 give available 304, scale 0.608, so left 182.4
        // and right 121.6.
        val available = (dimension - min(minimumMapAffordance, dimension.coerceAtLeast(0))).coerceAtLeast(0).toDouble()
        val total = first + second
        val scale = if (total > available) available / total else 1.0
        return first * scale to second * scale
    }

    private companion object {
        const val minimumMapAffordance: Int = 96
    }
}
