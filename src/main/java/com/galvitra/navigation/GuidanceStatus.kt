/*
 * Possible guidance states, covering the GPS wait, track matching, direction and end conditions.
 */
package com.galvitra.navigation

enum class GuidanceStatus {
    WAITING_FOR_GPS,
    ACTIVE,
    CHECKING_TRACK,
    MATCHING_TRACK,
    REVERSE_DIRECTION,
    OFF_TRACK,
    SEGMENT_END,
    TRACK_END,
}
