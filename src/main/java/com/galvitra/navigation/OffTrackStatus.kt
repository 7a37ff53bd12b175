package com.galvitra.navigation

/**
 * CHECKING means a fix is beyond tolerance but not yet confirmed off track.
 */
enum class OffTrackStatus {
    UNAVAILABLE,
    ON_TRACK,
    CHECKING,
    OFF_TRACK
}
