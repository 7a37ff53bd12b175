// Stand-in for MapLibre's org.maplibre.android.maps.OnMapReadyCallback.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
