/*
 * Holds one run of track points, kept in their given order.
 */
package com.galvitra.domain.model

data class TrackSegment(
    val points: List<TrackPoint>,
)
