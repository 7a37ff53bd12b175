/*
 * Immutable result of one arrival estimation; the default instance is INACTIVE with no times or
 * speed.
 */
package com.galvitra.navigation

data class ArrivalEstimate(
    val status: ArrivalStatus = ArrivalStatus.INACTIVE,
    val remainingSeconds: Long? = null,
    val arrivalTimeMillis: Long? = null,
    val observedTimeMillis: Long? = null,
    val referenceSpeedMetersPerSecond: Double? = null,
)
