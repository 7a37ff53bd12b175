package com.galvitra.navigation

/**
 * Off-track status plus the distance it came from, defaulting to UNAVAILABLE.
 */
data class OffTrackState(
    val status: OffTrackStatus = OffTrackStatus.UNAVAILABLE,
    val distanceMeters: Double? = null
)
