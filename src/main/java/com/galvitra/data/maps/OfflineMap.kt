/*
 * Pairs a map file with its name, PmTiles header, layer names and attribution.
 */
package com.galvitra.data.maps

import java.io.File

data class OfflineMap(
    val file: File,
    val name: String,
    val header: PmTilesHeader,
    val vectorLayers: Set<String>,
    val attribution: String
)
