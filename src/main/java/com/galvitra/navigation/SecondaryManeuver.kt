/*
 * Pairs a Maneuver with a distance in meters after it.
 */
package com.galvitra.navigation

data class SecondaryManeuver(val maneuver: Maneuver, val distanceAfterMeters: Double)
