/*
 * A track's optional name and its ordered list of segments.
 */
package com.galvitra.domain.model

data class Track(
    val name: String?,
    val segments: List<TrackSegment>,
)
