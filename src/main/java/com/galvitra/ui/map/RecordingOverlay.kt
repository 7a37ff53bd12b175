package com.galvitra.ui.map

import com.galvitra.navigation.RecordingChunk
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Draws a recording as a white outline layer and a blue line layer per chunk, each pair sharing
 * one GeoJSON source named by the chunk's index. It remembers the recording id and the exact chunk
 * objects last drawn, and redraws only chunks whose object changed. A new recording id or a
 * shorter chunk list first removes everything drawn before.
 */
internal class RecordingOverlay {
    private var id: String? = null
    private var rendered: List<RecordingChunk> = emptyList()

    fun update(style: Style, recordingId: String?, chunks: List<RecordingChunk>) {
        // Example: with three chunks drawn and two passed in, layers and sources 0 to 2 are
        // removed and both chunks are drawn again.
        if (id != recordingId || chunks.size < rendered.size) {
            rendered.indices.forEach { index ->
                style.removeLayer("recorded-line-$index")
                style.removeLayer("recorded-outline-$index")
                style.removeSource("recorded-source-$index")
            }
            rendered = emptyList()
            id = recordingId
        }
        // Reference equality: the same list object means nothing changed.
        if (rendered === chunks) return
        chunks.forEachIndexed { index, chunk ->
            if (rendered.getOrNull(index) === chunk) return@forEachIndexed
            val lngLats = chunk.points.map { Point.fromLngLat(it.longitude, it.latitude) }
            // A single point is doubled because a GeoJSON LineString needs at least two positions.
            val geometry = LineString.fromLngLats(if (lngLats.size == 1) lngLats + lngLats else lngLats)
            val sourceId = "recorded-source-$index"
            // A source left over with this id is updated in place, for example after clear, which
            // removes nothing from the style.
            val source = style.getSource(sourceId) as? GeoJsonSource
            if (source != null) {
                source.setGeoJson(geometry)
            } else {
                style.addSource(GeoJsonSource(sourceId, geometry))
                val outline = LineLayer("recorded-outline-$index", sourceId)
                    .withProperties(
                        lineColor("#FFFFFF"),
                        lineWidth(6f),
                        lineCap("round"),
                        lineJoin("round"),
                    )
                val line = LineLayer("recorded-line-$index", sourceId)
                    .withProperties(
                        lineColor("#0057A8"),
                        lineWidth(3f),
                        lineCap("round"),
                        lineJoin("round"),
                    )
                // Outline is added before line, so the line draws above its outline; both go below
                // the location layer when it exists.
                if (style.getLayer(LOCATION_LAYER) == null) {
                    style.addLayer(outline); style.addLayer(line)
                } else {
                    style.addLayerBelow(outline, LOCATION_LAYER); style.addLayerBelow(line, LOCATION_LAYER)
                }
            }
        }
        rendered = chunks
    }

    /** Forgets what was drawn, so the next update starts from an empty map. */
    fun clear() {
        id = null
        rendered = emptyList()
    }
}
