package com.galvitra.ui.map

import com.galvitra.domain.model.MapAppearance
import com.galvitra.ui.theme.MapPalette
import com.galvitra.ui.theme.softMapPalette

/** Map palette matching the light or dark appearance. */
fun navigationMapPalette(appearance: MapAppearance): MapPalette = when (appearance) {
    // The when must cover every MapAppearance value, so a new appearance needs a palette here.
    MapAppearance.LIGHT -> LightMapPalette
    MapAppearance.DARK -> DarkMapPalette
}

private val LightMapPalette = softMapPalette.copy(
    background = "#F7F3E8",
    land = "#D3E5BF",
    otherWater = "#DDD7CF",
    river = "#78BCDC",
    vegetation = "#BDB4A9",
    transportCasing = "#526B80",
    footpath = "#4B5561",
    buildings = "#FFFCF4",
    urbanArea = "#665A78",
    labelHalo = "#20272D",
    label = "#FFFDF6",
    shield = "#E60000",
    reserved = "#58616B",
    settlementHalo = "#FFFFFF",
    country = "#F4C15B",
    topographyLine = "#705742",
    hillshadeHighlight = 6.0f,
)

/**
 * Copies LightMapPalette, so fields not listed keep the light values. The unnamed arguments bind
 * by position, so they stay correct only while MapPalette keeps its parameter order.
 */
private val DarkMapPalette = LightMapPalette.copy(
    background = "#131922",
    land = "#254031",
    otherWater = "#30343C",
    river = "#153956",
    vegetation = "#414B57",
    transportCasing = "#BA9767",
    footpath = "#111721",
    buildings = "#687584",
    urbanArea = "#A798C0",
    labelHalo = "#F4F7FA",
    label = "#141A23",
    shield = "#FF94C2",
    "#64CFFF",
    "rgba(100, 207, 255, 0.18)",
    reserved = "#707C8C",
    settlementHalo = "#171923",
    country = "#96703B",
    topographyLine = "#BCA98F",
    "#131922",
    hillshadeHighlight = 2.0f,
)
