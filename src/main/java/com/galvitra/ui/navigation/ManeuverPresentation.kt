/*
 * Measures progress through the announcement window before a maneuver, from 0 at the announcement
 * distance to 1 at the maneuver itself. Returns null when guidance is inactive, the maneuver is
 * absent or straight, or either distance is non-finite or the announcement distance is not
 * positive.
 */
package com.galvitra.ui.navigation

import com.galvitra.navigation.GuidanceStatus
import com.galvitra.navigation.Maneuver
import com.galvitra.navigation.TrackGuidance

fun maneuverApproachFraction(guidance: TrackGuidance): Float? {
    if (
        guidance.status != GuidanceStatus.ACTIVE ||
        guidance.maneuver == null ||
        guidance.maneuver == Maneuver.STRAIGHT
    ) return null
    val distance = guidance.distanceMeters
        ?.takeIf { it.isFinite() }
        ?: return null
    val announcementDistance = guidance.announcementDistanceMeters
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?: return null
    // Distance 50 m against an announcement distance of 200 m gives 0.75; a distance beyond the
    // announcement distance goes negative and is clamped to 0.
    return (1.0 - distance / announcementDistance)
        .coerceIn(0.0, 1.0)
        .toFloat()
}
