/*
 * Holds the color strings and stroke sizes used to style a map, where the later fields are
 * optional and some of them fall back to earlier colors.
 */
package com.galvitra.ui.theme

/**
 * majorRoads and trails take the values of roads and roadBorder only at construction, so a copy()
 * that changes roads keeps the old majorRoads.
 */
data class MapPalette(
    val background: String,
    val landcover: String,
    val landuse: String,
    val water: String,
    val buildings: String,
    val transit: String,
    val roadBorder: String,
    val roads: String,
    val boundaries: String,
    val labels: String,
    val labelHalo: String,
    val track: String,
    val location: String,
    val locationHalo: String,
    val trackPassed: String = "#687783",
    val trackOutline: String = "#FFFFFF",
    val majorRoads: String = roads,
    val trails: String = roadBorder,
    val locationOutline: String = "#FFFFFF",
    val transportDashLength: Float = 2f,
    val trackWidth: Float = 6f
)
