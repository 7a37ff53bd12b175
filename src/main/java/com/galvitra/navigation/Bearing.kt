package com.galvitra.navigation

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Folds any angle into 0 (inclusive) to 360 (exclusive): -10 gives 350, 370 gives 10.
 */
fun normalizeBearing(degrees: Double): Double {
    val normalized = degrees % 360.0
    return if (normalized < 0.0) normalized + 360.0 else normalized
}

fun normalizeBearing(degrees: Float): Double = normalizeBearing(degrees.toDouble())

/**
 * Signed turn from one bearing to another, wrapped to -180..180 and positive clockwise. From 350
 * to 10 gives 20, from 10 to 350 gives -20.
 */
fun bearingDifference(from: Double, to: Double): Double = normalizeBearing(to - from + 180.0) - 180.0

/**
 * Initial great-circle bearing from the first position to the second, in 0..360 degrees.
 */
fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val startLatitude = Math.toRadians(lat1)
    val endLatitude = Math.toRadians(lat2)
    val longitudeDifference = Math.toRadians(lon2 - lon1)
    val y = sin(longitudeDifference) * cos(endLatitude)
    val x = cos(startLatitude) * sin(endLatitude) -
        sin(startLatitude) * cos(endLatitude) * cos(longitudeDifference)
    return normalizeBearing(Math.toDegrees(atan2(y, x)))
}
