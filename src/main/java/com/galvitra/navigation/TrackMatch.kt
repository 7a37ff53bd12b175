/*
 * Bundles a status with an optional projection, a direction that defaults to UNKNOWN, and a
 * generation that defaults to zero.
 */
package com.galvitra.navigation

data class TrackMatch(
    val status: TrackMatchStatus,
    val projection: TrackProjection? = null,
    val direction: TrackTravelDirection = TrackTravelDirection.UNKNOWN,
    val generation: Long = 0L
)
