/*
 * Decides how the following camera reacts to a new location by comparing the distance moved with a
 * jitter threshold derived from fix accuracy and speed.
 */
package com.galvitra.ui.map

import com.galvitra.navigation.distanceMeters

private const val MIN_MOVING_SPEED_METERS_PER_SECOND = 1.2f
private const val MOVING_JITTER_METERS = 0.5
private const val MIN_JITTER_METERS = 8.0
private const val MAX_JITTER_METERS = 30.0
private const val MAX_MOVING_ACCURACY_METERS = 20f
private const val JUMP_DISTANCE_METERS = 1_000.0

fun followCameraMotion(
    distanceMeters: Double,
    accuracyMeters: Float?,
    forced: Boolean,
    speedMetersPerSecond: Float? = null,
): CameraMotion {
    // Negative or non-finite accuracy counts as unknown.
    val safeAccuracy = accuracyMeters?.takeIf { it.isFinite() && it >= 0f }
    // A fix with accuracy up to 20 m at 1.2 to 90 m/s moves the camera after half a metre;
    // otherwise the threshold is half the accuracy clamped to 8 to 30 m, e.g. 40 m gives 20 and
    // unknown gives 8.
    val threshold = if (
        safeAccuracy != null &&
        safeAccuracy <= MAX_MOVING_ACCURACY_METERS &&
        speedMetersPerSecond?.takeIf { it.isFinite() }?.let { speed ->
            speed >= MIN_MOVING_SPEED_METERS_PER_SECOND && speed <= 90f
        } == true
    ) {
        MOVING_JITTER_METERS
    } else {
        (safeAccuracy ?: 0f)
            .div(2.0)
            .coerceAtLeast(MIN_JITTER_METERS)
            .coerceAtMost(MAX_JITTER_METERS)
    }
    return when {
        // forced only skips the STAY check; a move over 1 km still jumps.
        !forced && distanceMeters < threshold -> CameraMotion.STAY
        distanceMeters > JUMP_DISTANCE_METERS -> CameraMotion.JUMP
        else -> CameraMotion.ANIMATE
    }
}

fun cameraDistanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
): Double = distanceMeters(lat1, lon1, lat2, lon2)
