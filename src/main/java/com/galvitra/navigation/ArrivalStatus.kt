/*
 * Outcome categories for an arrival estimate, from inactive and waiting through ready to arrived.
 */
package com.galvitra.navigation

enum class ArrivalStatus {
    INACTIVE,
    CALCULATING,
    READY,
    PAUSED,
    WAITING_FOR_GPS,
    MATCHING_TRACK,
    OFF_TRACK,
    REVERSE_DIRECTION,
    DISCONTINUOUS_TRACK,
    SEGMENT_END,
    ARRIVED
}
