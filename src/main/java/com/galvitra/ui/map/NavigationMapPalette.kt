/*
 * Selects one of two fixed map palettes by appearance. Light is SoftMapPalette with overrides
 * applied through copy, and dark is built on light the same way. Any field a palette leaves out
 * keeps the value from the palette it was copied from.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.MapAppearance
import com.galvitra.ui.theme.MapPalette
import com.galvitra.ui.theme.SoftMapPalette

/** Map palette matching the light or dark appearance. */
fun navigationMapPalette(appearance: MapAppearance): MapPalette = when (appearance) {
    // The when has no else branch, so a new MapAppearance value needs a branch here before this
    // compiles.
    MapAppearance.LIGHT -> LightMapPalette
    MapAppearance.DARK -> DarkMapPalette
}

/**
 * location, locationHalo and locationOutline are not set, so light mode keeps SoftMapPalette's
 * values for them, while the dark palette replaces them.
 */
private val LightMapPalette = SoftMapPalette.copy(
    background = "#F7F3E8",
    landcover = "#D3E5BF",
    landuse = "#DDD7CF",
    water = "#78BCDC",
    buildings = "#BDB4A9",
    transit = "#526B80",
    roadBorder = "#4B5561",
    roads = "#FFFCF4",
    boundaries = "#665A78",
    labels = "#20272D",
    labelHalo = "#FFFDF6",
    track = "#E60000",
    trackPassed = "#58616B",
    trackOutline = "#FFFFFF",
    majorRoads = "#F4C15B",
    trails = "#705742",
    transportDashLength = 6.0f,
)

/**
 * Copies LightMapPalette, so fields not listed keep the light values.
 */
private val DarkMapPalette = LightMapPalette.copy(
    background = "#131922",
    landcover = "#254031",
    landuse = "#30343C",
    water = "#153956",
    buildings = "#414B57",
    transit = "#BA9767",
    roadBorder = "#111721",
    roads = "#687584",
    boundaries = "#A798C0",
    labels = "#F4F7FA",
    labelHalo = "#141A23",
    track = "#FF94C2",
    location = "#64CFFF",
    locationHalo = "rgba(100, 207, 255, 0.18)",
    trackPassed = "#707C8C",
    trackOutline = "#171923",
    majorRoads = "#96703B",
    trails = "#BCA98F",
    locationOutline = "#131922",
    transportDashLength = 2.0f,
)
