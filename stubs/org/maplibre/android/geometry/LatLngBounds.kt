// Stand-in for MapLibre's org.maplibre.android.geometry.LatLngBounds: the four edges as given.
package org.maplibre.android.geometry

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double): LatLngBounds =
            LatLngBounds(north, east, south, west)
    }
}
