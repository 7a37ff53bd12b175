// Stand-in for MapLibre's org.maplibre.android.maps.Style. It keeps the style JSON it was built
// from (its layers and sources become Layer and Source entries), the images, sources and layers
// the app adds, in draw order, so tests can read them back. Like the real style it refuses a
// duplicate id and will not remove a source that a layer still uses.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val json: String) {
    private val layerList = mutableListOf<Layer>()
    private val sourceList = mutableListOf<Source>()
    private val imageMap = linkedMapOf<String, Any>()

    /** Layers bottom to top. */
    val layers: List<Layer> get() = layerList
    val sources: List<Source> get() = sourceList
    /** Images by id, each the Bitmap or Drawable the app handed over. */
    val images: Map<String, Any> get() = imageMap

    init {
        val root = JSONObject(json)
        root.optJSONObject("sources")?.keys()?.forEach { sourceList += Source(it) }
        val specs = root.optJSONArray("layers")
        for (index in 0 until (specs?.length() ?: 0)) {
            val spec = specs!!.getJSONObject(index)
            val id = spec.getString("id")
            val source = spec.optString("source")
            val layer = when (spec.getString("type")) {
                "line" -> LineLayer(id, source)
                "circle" -> CircleLayer(id, source)
                "symbol" -> SymbolLayer(id, source)
                else -> Layer(id, source.ifEmpty { null })
            }
            for (group in listOf("layout", "paint")) {
                val values = spec.optJSONObject(group) ?: continue
                values.keys().forEach { key -> layer.properties[key] = values.get(key) }
            }
            layerList += layer
        }
    }

    fun addImage(name: String, image: android.graphics.Bitmap) { imageMap[name] = image }

    fun addImage(name: String, image: android.graphics.drawable.Drawable) { imageMap[name] = image }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun getSource(id: String): Source? = sourceList.firstOrNull { it.id == id }

    fun addSource(source: Source) {
        if (getSource(source.id) != null) throw RuntimeException("Source ${source.id} already exists")
        sourceList += source
    }

    fun addLayer(layer: Layer) {
        if (getLayer(layer.id) != null) throw RuntimeException("Layer ${layer.id} already exists")
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        if (getLayer(layer.id) != null) throw RuntimeException("Layer ${layer.id} already exists")
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) throw RuntimeException("Layer $below does not exist")
        layerList.add(index, layer)
    }

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    /** A source still used by a layer stays, and false is returned. */
    fun removeSource(id: String): Boolean {
        if (layerList.any { it.sourceId == id }) return false
        return sourceList.removeAll { it.id == id }
    }

    class Builder {
        var json: String = "{}"
            private set

        fun fromJson(json: String): Builder = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
