package com.galvitra.navigation

/**
 * Position along a track. Distances run along the whole track without the gaps between segments,
 * so travelled stays within 0..total. The travelled, remaining and segment figures are null unless
 * a match exists; the distance from the track is given for any usable fix, matched or not.
 */
data class TrackProgress(
    val totalDistanceMeters: Double,
    val travelledDistanceMeters: Double? = null,
    val remainingDistanceMeters: Double? = null,
    val distanceFromTrackMeters: Double? = null,
    val matchedSegmentIndex: Int? = null,
    val matchStatus: TrackMatchStatus = TrackMatchStatus.UNAVAILABLE,
    val travelDirection: TrackTravelDirection = TrackTravelDirection.UNKNOWN,
    val matchGeneration: Long = 0L,
)
