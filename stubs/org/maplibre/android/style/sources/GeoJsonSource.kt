// Stand-in for MapLibre's org.maplibre.android.style.sources.GeoJsonSource. It keeps the GeoJSON
// object (feature, feature collection or geometry) last handed to it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.GeoJson

class GeoJsonSource(id: String, geoJson: GeoJson) : Source(id) {
    private var data: GeoJson = geoJson

    val geoJson: GeoJson get() = data

    fun setGeoJson(geoJson: GeoJson) {
        data = geoJson
    }
}
