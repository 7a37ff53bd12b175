package com.galvitra.ui.importgpx

/** A normalized outline of a track, one point list per segment. */
data class TrackSketch(
    val segments: List<List<SketchPoint>> = emptyList(),
)
