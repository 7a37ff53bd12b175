/*
 * Builds a MapLibre version 8 style as a JSON string for an offline PMTiles file and can later
 * recolor an already loaded style with a new palette. The header decides the mode: vector files
 * get fill, line, road and label layers, and raster files get one raster layer over a background.
 * Both public functions build the layer list through offlineMapLayers, so the layer ids in a
 * loaded style match the ids used for later repaints. Each vector layer is added only when the
 * file lists its source layer, and the list order sets the drawing order from bottom to top.
 */
package com.galvitra.ui.map

import android.net.Uri
import com.galvitra.data.maps.OfflineMap
import com.galvitra.ui.theme.MapPalette
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PaintPropertyValue

fun offlineMapStyle(map: OfflineMap, colors: MapPalette): String {
    val source =
        JSONObject()
            .put("type", if (map.header.isVector) "vector" else "raster")
            .put("url", "pmtiles://${Uri.fromFile(map.file)}")
            .put("attribution", map.attribution)
    // Only raster sources get a fixed 256 pixel tile size; vector sources leave it out.
    if (!map.header.isVector) source.put("tileSize", 256)
    val style =
        JSONObject()
            .put("version", 8)
            .put("sources", JSONObject().put(OfflineMapSourceId, source))
            .put("layers", offlineMapLayers(map, colors))
    // Only the vector style has symbol layers that need text-font glyphs, so raster styles carry
    // no glyphs URL.
    if (map.header.isVector) style.put("glyphs", OFFLINE_GLYPHS)
    return style.toString()
}

/**
 * Rebuilds the layer specs and copies only keys ending in "-color" and line-dasharray onto layers
 * found by id, so widths, layout and filters stay as first loaded; missing layers and specs
 * without paint are skipped.
 */
fun updateOfflineMapPaint(style: Style, map: OfflineMap, colors: MapPalette) {
    val layers = offlineMapLayers(map, colors)
    for (index in 0 until layers.length()) {
        val layerSpec = layers.getJSONObject(index)
        val paint = layerSpec.optJSONObject("paint") ?: continue
        val layer = style.getLayer(layerSpec.getString("id")) ?: continue
        val keys = paint.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.endsWith("-color")) layer.setProperties(PaintPropertyValue(key, paint.getString(key)))
            if (key == "line-dasharray") {
                val values = paint.getJSONArray(key)
                layer.setProperties(
                    PaintPropertyValue(
                        key,
                        Array(values.length()) { values.getDouble(it).toFloat() },
                    ),
                )
            }
        }
    }
}

/**
 * The background comes first so every later layer draws above it.
 */
private fun offlineMapLayers(map: OfflineMap, colors: MapPalette): JSONArray {
    val layers =
        JSONArray().put(
            JSONObject()
                .put("id", "background")
                .put("type", "background")
                .put("paint", JSONObject().put("background-color", colors.background)),
        )
    if (map.header.isVector) {
        layers.addLayer(map, "earth", "fill", "Polygon", colors.background)
        layers.addLayer(map, "landcover", "fill", "Polygon", colors.landcover)
        layers.addLayer(map, "landuse", "fill", "Polygon", colors.landuse)
        layers.addLayer(map, "water", "fill", "Polygon", colors.water)
        // Water is added twice, as polygons and as lines, and the ids "water-fill" and
        // "water-line" keep the two apart.
        layers.addLayer(map, "water", "line", "LineString", colors.water)
        layers.addLayer(map, "waterway", "line", "LineString", colors.water)
        layers.addLayer(map, "buildings", "fill", "Polygon", colors.buildings)
        // Both "buildings" and "building" are tried; addLayer drops whichever the file does not
        // list.
        layers.addLayer(map, "building", "fill", "Polygon", colors.buildings)
        layers.addLayer(map, "transit", "line", "LineString", colors.transit)
        // addRoadLayers does not check the file's layers itself, so only listed road layers are
        // passed in.
        listOf("roads", "transportation")
            .filter(map.vectorLayers::contains)
            .forEach { layer -> layers.addRoadLayers(layer, colors) }
        layers.addLayer(map, "boundaries", "line", "LineString", colors.boundaries)
        layers.addLayer(map, "boundary", "line", "LineString", colors.boundaries)
        // The label text falls back from name:it to name:latin to name, and ends at an empty
        // string.
        val labelName =
            JSONArray("""["coalesce",["get","name:it"],["get","name:latin"],["get","name"],""]""")
        layers.addLabelLayer(
            map,
            labelName,
            colors,
            id = "road-labels",
            layer =
                when {
                    // The road label source is "roads" first, then "transportation_name", then
                    // "transportation"; addLabelLayer drops the layer if the chosen one is absent.
                    map.vectorLayers.contains("roads") -> "roads"
                    map.vectorLayers.contains("transportation_name") -> "transportation_name"
                    else -> "transportation"
                },
            road = true,
        )
        layers.addLabelLayer(
            map,
            labelName,
            colors,
            id = "place-labels",
            layer = if (map.vectorLayers.contains("places")) "places" else "place",
            road = false,
        )
    } else {
        layers.put(JSONObject().put("id", "raster").put("type", "raster").put("source", OfflineMapSourceId))
    }
    return layers
}

/**
 * Adds one layer with the id "$layer-$type" that is filtered by the $type geometry, or nothing if
 * the file lacks that source layer.
 */
private fun JSONArray.addLayer(
    map: OfflineMap,
    layer: String,
    type: String,
    geometry: String,
    color: String,
) {
    if (!map.vectorLayers.contains(layer)) return
    val paint = JSONObject().put("$type-color", color)
    if (type == "line") {
        // Width grows linearly with zoom, for example 0.5 at zoom 5, 1.5 at zoom 10 and 2.5 at
        // zoom 15.
        paint.put(
            "line-width",
            JSONArray("""["interpolate",["linear"],["zoom"],5,0.5,15,2.5]"""),
        )
    }
    put(
        JSONObject()
            .put("id", "$layer-$type")
            .put("type", type)
            .put("source", OfflineMapSourceId)
            .put("source-layer", layer)
            .put("filter", JSONArray(listOf("==", "\$type", geometry)))
            .put("paint", paint),
    )
}

private fun JSONArray.addLabelLayer(
    map: OfflineMap,
    labelName: JSONArray,
    colors: MapPalette,
    id: String,
    layer: String,
    road: Boolean,
) {
    if (!map.vectorLayers.contains(layer)) return
    val layout =
        JSONObject()
            .put("text-field", labelName)
            .put("text-font", JSONArray(listOf(MAP_FONT)))
            .put(
                "text-size",
                if (road) {
                    // Road text grows from size 11 at zoom 12 to size 14 at zoom 17.
                    JSONArray("""["interpolate",["linear"],["zoom"],12,11,17,14]""")
                } else {
                    // Place text is 12 at zoom 3, 15 at zoom 10 and 18 at zoom 16.
                    JSONArray("""["interpolate",["linear"],["zoom"],3,12,10,15,16,18]""")
                },
            )
            .put("text-padding", if (road) 3 else 6)
            .put("text-max-width", 10)
            .put("text-allow-overlap", false)
            .put("symbol-placement", if (road) "line" else "point")
    if (road) {
        // Road labels follow the line every 350 pixels and are not placed where the line bends
        // more than 35 degrees.
        layout.put("symbol-spacing", 350).put("text-max-angle", 35)
    } else {
        // A lower key is placed first, so places with a smaller min_zoom win collisions; a missing
        // min_zoom counts as 0.
        layout.put(
            "symbol-sort-key",
            JSONArray("""["coalesce",["get","min_zoom"],0]"""),
        )
    }
    put(
        JSONObject()
            .put("id", id)
            .put("type", "symbol")
            .put("source", OfflineMapSourceId)
            .put("source-layer", layer)
            .put("minzoom", if (road) 12 else 2)
            .put("filter", JSONArray(listOf("==", "\$type", if (road) "LineString" else "Point")))
            .put("layout", layout)
            .put(
                "paint",
                JSONObject()
                    .put("text-color", colors.labels)
                    .put("text-halo-color", colors.labelHalo)
                    .put("text-halo-width", 1.5),
            ),
    )
}

private fun JSONArray.addRoadLayers(
    sourceLayer: String,
    colors: MapPalette,
) {
    // The kind is the first present property among several names, so different tile schemas share
    // one set of rules; with none present it is empty and matches no list.
    val kind =
        JSONArray(
            """["coalesce",["get","kind"],["get","pmap:kind"],["get","class"],["get","kind_detail"],["get","highway"],""]""",
        )

    // Builds ["match", kind, [values], true, false].
    fun kindMatch(vararg values: String) =
        JSONArray()
            .put("match")
            .put(kind)
            .put(JSONArray(values.toList()))
            .put(true)
            .put(false)
    val major =
        kindMatch(
            "highway",
            "major_road",
            "motorway",
            "motorway_link",
            "trunk",
            "trunk_link",
            "primary",
            "primary_link",
            "secondary",
            "secondary_link",
        )
    // Trails also test kind_detail and highway directly, because the kind expression would stop at
    // a broader kind such as "minor_road".
    val trail =
        JSONArray()
            .put("any")
            .put(
                kindMatch("path", "track", "footway", "cycleway", "bridleway", "steps", "pedestrian"),
            ).put(
                JSONArray(
                    """["match",["coalesce",["get","kind_detail"],["get","highway"],""],["path","track","footway","cycleway","bridleway","steps","pedestrian"],true,false]""",
                ),
            )
    val transport =
        kindMatch(
            "rail",
            "railway",
            "transit",
            "aerialway",
            "ferry",
            "pier",
            "aeroway",
        )
    // Secondary roads are the line features that match none of the major, trail or transport
    // tests.
    val secondary =
        JSONArray()
            .put("all")
            .put(JSONArray().put("!").put(major))
            .put(JSONArray().put("!").put(trail))
            .put(JSONArray().put("!").put(transport))
    val secondaryWidths = listOf(0.5, 1.5, 5.0, 11.0)
    val majorWidths = listOf(0.6, 2.0, 7.0, 15.0)
    val transportWidths = listOf(0.4, 0.8, 1.8, 2.5)
    // Trails start at the same thinnest width as transport lines.
    val trailWidths = listOf(transportWidths.first(), 1.2, 2.4, 3.2)
    // Transport is added first, so it draws beneath the roads.
    addRoadSublayer(
        sourceLayer,
        "transport",
        transport,
        colors.transit,
        transportWidths,
        dashLength = colors.transportDashLength,
    )
    // Casings draw under their surfaces with widths 1.5 larger, for example 6.5 against 5.0 at
    // zoom 16, which leaves a 0.75 border on each side.
    addRoadSublayer(sourceLayer, "casing", secondary, colors.roadBorder, secondaryWidths, 1.5)
    addRoadSublayer(sourceLayer, "surface", secondary, colors.roads, secondaryWidths)
    // Major roads are added after secondary roads, so they draw on top.
    addRoadSublayer(sourceLayer, "main-casing", major, colors.roadBorder, majorWidths, 1.5)
    addRoadSublayer(sourceLayer, "main-surface", major, colors.majorRoads, majorWidths)
    // Trails are added last, dashed, and shown only from zoom 11.
    addRoadSublayer(
        sourceLayer,
        "trail",
        trail,
        colors.trails,
        trailWidths,
        dashLength = 2f,
        minZoom = 11,
    )
}

/**
 * The id "$sourceLayer-$id" keeps sublayers from "roads" and "transportation" distinct.
 */
private fun JSONArray.addRoadSublayer(
    sourceLayer: String,
    id: String,
    filter: JSONArray,
    color: String,
    widths: List<Double>,
    outline: Double = 0.0,
    dashLength: Float? = null,
    minZoom: Int = 0,
) {
    val width =
        JSONArray()
            .put("interpolate")
            .put(JSONArray().put("linear"))
            .put(JSONArray().put("zoom"))
    // zip pairs the four zoom stops with the four widths, so major casings get 2.1, 3.5, 8.5 and
    // 16.5.
    listOf(6, 12, 16, 18).zip(widths).forEach { (zoom, value) ->
        width.put(zoom).put(value + outline)
    }
    val paint = JSONObject().put("line-color", color).put("line-width", width)
    // The dash pattern is [dashLength, 2]; updateOfflineMapPaint reapplies it.
    dashLength?.let { paint.put("line-dasharray", JSONArray(listOf(it, 2))) }
    // Dashed lines use butt caps, because round caps would extend each dash into the gaps.
    put(
        JSONObject()
            .put("id", "$sourceLayer-$id")
            .put("type", "line")
            .put("source", OfflineMapSourceId)
            .put("source-layer", sourceLayer)
            .put("minzoom", minZoom)
            .put(
                "filter",
                JSONArray()
                    .put("all")
                    .put(JSONArray("""["==",["geometry-type"],"LineString"]"""))
                    .put(filter),
            ).put(
                "layout",
                JSONObject()
                    .put("line-join", "round")
                    .put("line-cap", if (dashLength == null) "round" else "butt"),
            ).put("paint", paint),
    )
}

/**
 * Every layer names this single source id.
 */
private const val OfflineMapSourceId = "offline"
const val MAP_FONT = "Noto Sans Regular"

/**
 * MapLibre fills {fontstack} and {range} to load glyph ranges from the app's assets.
 */
const val OFFLINE_GLYPHS = "asset://fonts/{fontstack}/{range}.pbf"
