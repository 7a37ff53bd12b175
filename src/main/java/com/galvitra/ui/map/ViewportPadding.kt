/*
 * Holds four viewport padding values, each defaulting to zero.
 */
package com.galvitra.ui.map

data class ViewportPadding(
    val left: Double = 0.0,
    val top: Double = 0.0,
    val right: Double = 0.0,
    val bottom: Double = 0.0,
)
