/*
 * Snapshot of location status, the latest point if any, and precision.
 */
package com.galvitra.location

import com.galvitra.domain.model.LocationPoint

data class LocationState(
    val status: LocationStatus = LocationStatus.STOPPED,
    val point: LocationPoint? = null,
    val precise: Boolean = false,
)
