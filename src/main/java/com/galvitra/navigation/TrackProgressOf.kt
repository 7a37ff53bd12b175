package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint

/**
 * Track progress for a fix; a fix that is not fresh is passed on as no
 * position. Returns null when there is no track or calculator.
 */
internal suspend fun trackProgressOf(track: NavigationController.Prepared?, point: LocationPoint?, fresh: Boolean): TrackProgress? {
    val calculator = track?.calculator ?: return null
    // Stale fixes pass null, so progress never uses an outdated point.
    return calculator.progress(if (fresh) point else null)
}
