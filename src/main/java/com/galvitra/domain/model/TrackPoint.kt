/*
 * One recorded position, with elevation and time when they are known.
 */
package com.galvitra.domain.model

import java.time.Instant

data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double? = null,
    val timestamp: Instant? = null,
)
