/*
 * Helpers for drawing navigation progress along a track. confirmedTrackOverlayPosition moves the
 * drawn position only when the latest match is on track and matched, with a finite travelled
 * distance within the track total and a non-negative segment. Any other match keeps the previous
 * position, and the result is null when not navigating. prepareTrackProgress splits each segment
 * into chunks of at most 128 legs, with distances running cumulatively across the whole track, and
 * also returns the total length.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.Track
import com.galvitra.navigation.OffTrackStatus
import com.galvitra.navigation.TrackMatchStatus
import com.galvitra.navigation.TrackProgress
import com.galvitra.navigation.distanceMeters
import org.maplibre.geojson.Point

/**
 * Returns the position of a valid on-track match, otherwise keeps the previous one.
 * Returns null when not navigating.
 */
internal fun confirmedTrackOverlayPosition(
  progress: TrackProgress?,
  offTrack: OffTrackStatus,
  navigating: Boolean,
  previous: TrackOverlayPosition?,
): TrackOverlayPosition? {
  if (!navigating) return null
  val travelled = progress?.travelledDistanceMeters
  val segment = progress?.matchedSegmentIndex
  // A rejected match returns previous rather than null, so a brief mismatch leaves the last
  // confirmed position in place.
  return if (
    offTrack == OffTrackStatus.ON_TRACK &&
      progress?.matchStatus == TrackMatchStatus.MATCHED &&
      travelled != null &&
      travelled.isFinite() &&
      travelled >= 0.0 &&
      progress.totalDistanceMeters.isFinite() &&
      travelled <= progress.totalDistanceMeters &&
      segment != null &&
      segment >= 0
  ) {
    TrackOverlayPosition(travelled, segment)
  } else {
    previous
  }
}

internal fun prepareTrackProgress(track: Track): PreparedTrackProgress {
  // The running total is never reset between segments, so later segments continue from where
  // earlier ones ended, and gaps between segments add no distance.
  var cumulative = 0.0
  val chunks = mutableListOf<TrackProgressChunk>()
  track.segments.forEachIndexed { segmentIndex, segment ->
    val points = segment.points.map { Point.fromLngLat(it.longitude, it.latitude) }
    // Index 0 adds nothing, so a segment's first distance equals the previous segment's last.
    val distances = DoubleArray(segment.points.size) { pointIndex ->
      if (pointIndex > 0) {
        val previous = segment.points[pointIndex - 1]
        val current = segment.points[pointIndex]
        cumulative += distanceMeters(
          previous.latitude,
          previous.longitude,
          current.latitude,
          current.longitude,
        )
      }
      cumulative
    }
    var start = 0
    // Neighbouring chunks share their boundary point because start becomes end. For example, 300
    // points give chunks 0–128, 128–256 and 256–299. A segment with fewer than two points yields
    // no chunks.
    while (start < points.lastIndex) {
      val end = minOf(start + MAX_CHUNK_LEGS, points.lastIndex)
      // Zero-length spans are skipped, so every kept chunk has startDistance below endDistance.
      if (distances[end] > distances[start]) {
        chunks += TrackProgressChunk(points.subList(start, end + 1).toList(), distances.copyOfRange(start, end + 1), segmentIndex)
      }
      start = end
    }
  }
  // The total is the final cumulative distance, or 0.0 when there are no segments.
  return PreparedTrackProgress(chunks, cumulative)
}

private const val MAX_CHUNK_LEGS = 128
internal const val TRACK_CHUNK_END = "end_distance"
internal const val TRACK_CHUNK_START = "start_distance"
