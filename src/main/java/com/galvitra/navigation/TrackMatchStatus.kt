/*
 * Lists the five states that a track match can report, from UNAVAILABLE to OFF_TRACK.
 */
package com.galvitra.navigation

enum class TrackMatchStatus {
    UNAVAILABLE,
    SEARCHING,
    MATCHED,
    AMBIGUOUS,
    OFF_TRACK
}
