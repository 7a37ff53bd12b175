/*
 * Pairs an imported GPX file with the Track parsed from it.
 */
package com.galvitra.data.gpx

import com.galvitra.domain.model.Track

data class LoadedGpx(
    val imported: ImportedGpx,
    val track: Track,
)
