// Stand-in for MapLibre's org.maplibre.android.camera.CameraUpdateFactory. newLatLngBounds fits the
// bounds into the map view's width and height less the paddings with Web Mercator math (512-pixel
// world at zoom 0, as MapLibre uses), so camera logic that relies on it behaves as on a device.
package org.maplibre.android.camera

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {
    private const val WORLD_SIZE = 512.0
    private const val MAX_LATITUDE = 85.051128779806

    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }

    @JvmStatic
    fun newLatLngBounds(
        bounds: LatLngBounds,
        bearing: Double,
        tilt: Double,
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int,
    ): CameraUpdate = CameraUpdate { map ->
        val width = map.width - paddingLeft - paddingRight
        val height = map.height - paddingTop - paddingBottom
        if (width <= 0 || height <= 0) return@CameraUpdate null
        // East may lie past 180 for bounds that cross the antimeridian.
        val west = bounds.longitudeWest
        val east = if (bounds.longitudeEast < west) bounds.longitudeEast + 360.0 else bounds.longitudeEast
        val left = x(west)
        val right = x(east)
        val top = y(bounds.latitudeNorth)
        val bottom = y(bounds.latitudeSouth)
        val centerX = (left + right) / 2
        val centerY = (top + bottom) / 2
        // The box is measured as it appears on a screen turned by the bearing.
        val angle = bearing * PI / 180.0
        var minX = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        for ((px, py) in listOf(left to top, right to top, right to bottom, left to bottom)) {
            val dx = px - centerX
            val dy = py - centerY
            val rx = dx * cos(angle) + dy * sin(angle)
            val ry = -dx * sin(angle) + dy * cos(angle)
            minX = min(minX, rx); maxX = max(maxX, rx)
            minY = min(minY, ry); maxY = max(maxY, ry)
        }
        val scale = min(width / (maxX - minX), height / (maxY - minY))
        val zoom = (if (scale.isFinite()) log2(scale) else map.maxZoomLevel)
            .coerceIn(map.minZoomLevel, map.maxZoomLevel)
        val longitude = ((centerX / WORLD_SIZE * 360.0 - 180.0 + 540.0) % 360.0) - 180.0
        val latitude = atan(sinh(PI * (1.0 - 2.0 * centerY / WORLD_SIZE))) * 180.0 / PI
        CameraPosition(
            LatLng(latitude, longitude),
            zoom,
            tilt,
            bearing,
            doubleArrayOf(
                paddingLeft.toDouble(),
                paddingTop.toDouble(),
                paddingRight.toDouble(),
                paddingBottom.toDouble(),
            ),
        )
    }

    private fun x(longitude: Double): Double = (longitude + 180.0) / 360.0 * WORLD_SIZE

    private fun y(latitude: Double): Double {
        val radians = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0
        return (1.0 - ln(tan(PI / 4 + radians / 2)) / PI) / 2.0 * WORLD_SIZE
    }
}
