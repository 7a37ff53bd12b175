/*
 * Pairs a maneuver with its start and end distances and an angle.
 */
package com.galvitra.navigation

data class TrackManeuver(
    val distanceMeters: Double,
    val endDistanceMeters: Double,
    val angleDegrees: Double,
    val maneuver: Maneuver
)
