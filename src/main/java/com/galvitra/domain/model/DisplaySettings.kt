/*
 * Holds display options; screen orientation defaults to automatic.
 */
package com.galvitra.domain.model

data class DisplaySettings(
    val orientation: ScreenOrientation = ScreenOrientation.AUTOMATIC
)
