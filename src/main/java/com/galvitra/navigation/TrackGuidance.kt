package com.galvitra.navigation

/**
 * A default instance means waiting for GPS, with every maneuver and distance null.
 */
data class TrackGuidance(
    val status: GuidanceStatus = GuidanceStatus.WAITING_FOR_GPS,
    val maneuver: Maneuver? = null,
    val distanceMeters: Double? = null,
    /** Second upcoming maneuver. */
    val secondManeuver: SecondaryManeuver? = null,
    /** Distance to the current maneuver's announcement point, in meters. */
    val announcementDistanceMeters: Double? = null,
)
