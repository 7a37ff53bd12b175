/*
 * Great-circle helpers on a spherical Earth: a signed longitude difference folded into -180..180,
 * and a haversine distance in metres.
 */
package com.galvitra.navigation

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun longitudeDeltaDegrees(from: Double, to: Double): Double {
    // % keeps the sign of the dividend. For example, 170 to -170 gives -340, which folds to 20.
    val delta = (to - from) % 360.0
    return if (delta > 180.0) delta - 360.0 else if (delta < -180.0) 360.0 + delta else delta
}

fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val latDelta = Math.toRadians(lat2 - lat1)
    val lonDelta = Math.toRadians(lon2 - lon1)
    val sinHalfLat = sin(latDelta / 2)
    val sinHalfLon = sin(lonDelta / 2)
    val haversine = sinHalfLat * sinHalfLat +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * (sinHalfLon * sinHalfLon)
    // Clamping stops rounding above 1 from making asin return NaN.
    return 2 * EARTH_RADIUS_METERS * asin(minOf(1.0, sqrt(haversine)))
}

const val EARTH_RADIUS_METERS: Double = 6_371_000.0
