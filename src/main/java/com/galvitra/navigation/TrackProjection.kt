/*
 * Carries a position's projection onto a track; bearing may be absent.
 */
package com.galvitra.navigation

data class TrackProjection(
    val distanceFromTrack: Double,
    val distanceAlongTrack: Double,
    val segmentIndex: Int,
    val bearing: Double?,
)
