/*
 * Renders a prepared track as one GeoJSON line per chunk and cuts out the part that is already
 * passed or still ahead of a position. Chunks are grouped by segment; both partial methods find
 * the chunk holding the position with a binary search over end distances. The passed part stops at
 * an interpolated point, and the future part starts from that same point, so the two lines meet
 * without a gap.
 */
package com.galvitra.ui.map

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class PreparedTrackProgress(
    val chunks: List<TrackProgressChunk>,
    val totalDistance: Double,
) {
    /**
     * The binary search below treats each segment's chunks as ordered by ascending endDistance, in
     * the order they appear in chunks.
     */
    private val bySegment = chunks.groupBy { it.segmentIndex }
    /**
     * Each feature carries its chunk's start and end distance as number properties next to its
     * geometry.
     */
    val features = FeatureCollection.fromFeatures(chunks.map { chunk ->
        Feature.fromGeometry(LineString.fromLngLats(chunk.points)).apply {
            addNumberProperty(TRACK_CHUNK_END, chunk.endDistance)
            addNumberProperty(TRACK_CHUNK_START, chunk.startDistance)
        }
    })

    fun partialPassedCoordinates(position: TrackOverlayPosition?): List<Point> {
        // isFinite rejects NaN and infinities, and the range check rejects negative distances and
        // distances past totalDistance.
        if (position == null || !position.distanceMeters.isFinite() || position.distanceMeters !in 0.0..totalDistance) {
            return emptyList()
        }
        val chunk = bySegment[position.segmentIndex]?.let { chunks ->
            var low = 0
            var high = chunks.size
            val distance = position.distanceMeters
            while (low < high) {
                val middle = (low + high) / 2
                // Lower bound: low ends at the first chunk whose endDistance is at least the
                // distance, or past the end when none is.
                if (chunks[middle].endDistance < distance) low = middle + 1 else high = middle
            }
            chunks.getOrNull(low)
        } ?: return emptyList()
        // A position exactly on a chunk boundary, or outside the found chunk, yields nothing.
        if (position.distanceMeters <= chunk.startDistance || position.distanceMeters >= chunk.endDistance) {
            return emptyList()
        }
        val result = mutableListOf<Point>()
        for (index in chunk.points.indices) {
            if (chunk.distances[index] <= position.distanceMeters) {
                result += chunk.points[index]
            } else {
                val start = chunk.points[index - 1]
                val end = chunk.points[index]
                val fraction = ((position.distanceMeters - chunk.distances[index - 1]) /
                    (chunk.distances[index] - chunk.distances[index - 1]))
                // The longitude step is taken the short way across the antimeridian: from 179 to
                // -179 the delta is -358, which becomes +2.
                var longitudeDelta = end.longitude() - start.longitude()
                if (longitudeDelta > 180.0) longitudeDelta -= 360.0
                if (longitudeDelta < -180.0) longitudeDelta += 360.0
                result += Point.fromLngLat(
                    ((start.longitude() + longitudeDelta * fraction + 540.0) % 360.0) - 180.0,
                    start.latitude() + (end.latitude() - start.latitude()) * fraction,
                )
                break
            }
        }
        return result
    }

    fun partialFutureFeatures(position: TrackOverlayPosition?): FeatureCollection {
        if (position == null || !position.distanceMeters.isFinite() || position.distanceMeters !in 0.0..totalDistance) {
            return FeatureCollection.fromFeatures(emptyList())
        }
        val chunk = bySegment[position.segmentIndex]?.let { chunks ->
            var low = 0
            var high = chunks.size
            val distance = position.distanceMeters
            while (low < high) {
                val middle = (low + high) / 2
                if (chunks[middle].endDistance < distance) low = middle + 1 else high = middle
            }
            chunks.getOrNull(low)
        } ?: return FeatureCollection.fromFeatures(emptyList())
        if (position.distanceMeters <= chunk.startDistance || position.distanceMeters >= chunk.endDistance) {
            return FeatureCollection.fromFeatures(emptyList())
        }
        val partial = partialPassedCoordinates(position)
        // The first point strictly beyond the position, which is the same point the passed walk
        // stopped at.
        val nextPoint = chunk.distances.indexOfFirst { it > position.distanceMeters }
        // The interpolated point is repeated so the future line starts where the passed line ends.
        val remaining = listOf(partial.last()) + chunk.points.subList(nextPoint, chunk.points.size)
        return FeatureCollection.fromFeatures(
            listOf(Feature.fromGeometry(LineString.fromLngLats(remaining))),
        )
    }
}
