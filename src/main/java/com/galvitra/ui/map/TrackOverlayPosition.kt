/*
 * Holds a position along a track: distance in meters and segment index.
 */
package com.galvitra.ui.map

data class TrackOverlayPosition(
    val distanceMeters: Double,
    val segmentIndex: Int
)
