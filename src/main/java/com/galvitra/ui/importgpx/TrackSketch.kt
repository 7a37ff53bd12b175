package com.galvitra.ui.importgpx

/** A normalized outline of a track, one point list per segment. */
data class TrackSketch(
    val segments: List<List<SketchPoint>> = emptyList(),
)

/** One sketch point; 0..1 on the longer axis, with the top-left corner at 0, 0. */
data class SketchPoint(val x: Float, val y: Float)
