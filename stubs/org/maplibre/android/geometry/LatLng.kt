// Stand-in for MapLibre's org.maplibre.android.geometry.LatLng: a plain latitude/longitude pair.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
