/*
 * North, east, south and west bounds; equal opposite edges mean one location.
 */
package com.galvitra.ui.map

data class TrackExtent(
    val north: Double,
    val east: Double,
    val south: Double,
    val west: Double,
) {
    val isSingleLocation: Boolean
        get() = north == south && east == west
}
