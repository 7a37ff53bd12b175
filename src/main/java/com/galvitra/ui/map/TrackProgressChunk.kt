package com.galvitra.ui.map

import org.maplibre.geojson.Point

/** A bounded layer-source chunk plus its cumulative-distance domain for windowed rendering. */
data class TrackProgressChunk(
  val points: List<Point>,
  val distances: DoubleArray,
  val segmentIndex: Int,
) {
  /**
   * Throws on an empty array; prepared chunks always hold at least two points.
   */
  val startDistance: Double get() = distances.first()
  val endDistance: Double get() = distances.last()
}
