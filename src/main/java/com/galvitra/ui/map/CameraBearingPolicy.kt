/*
 * Chooses the camera bearing: zero for north-up, otherwise a heading smoothed from movement
 * bearings measured across successive fixes.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.MapOrientation
import com.galvitra.navigation.MovementBearingEstimator
import com.galvitra.navigation.bearingDifference
import com.galvitra.navigation.normalizeBearing
import kotlin.math.abs

class CameraBearingPolicy(initialBearing: Double? = null) {
    private var previous: LocationPoint? = null
    private val movement = MovementBearingEstimator()
    /**
     * Non-finite initial bearings are dropped, so heading stays null until a movement bearing is
     * measured.
     */
    private var heading = initialBearing
        ?.takeIf { it.isFinite() }
        ?.let(::normalizeBearing)

    fun bearing(orientation: MapOrientation, location: LocationPoint?): Double {
        // A lost fix resets the estimator and previous, but heading is kept.
        if (location == null) {
            movement.reset()
            previous = null
        } else if (location != previous) {
            previous = location
            movement.update(location)?.let { measured ->
                heading = heading?.let { current ->
                    val diff = bearingDifference(current, measured)
                    // Changes under 3 degrees are ignored to hold the camera still; larger ones
                    // move halfway, e.g. current 10 and measured 30 give 20.
                    if (abs(diff) < 3.0) current else normalizeBearing(current + diff * 0.5)
                } ?: measured
            }
        }
        return if (orientation == MapOrientation.NORTH_UP) 0.0 else heading ?: 0.0
    }
}
