/*
 * Groups a track's line, point and marker collections with its optional extent and progress.
 */
package com.galvitra.ui.map

import org.maplibre.geojson.FeatureCollection

data class PreparedTrackOverlay(
    val lines: FeatureCollection,
    val points: FeatureCollection,
    val extent: TrackExtent?,
    val progress: PreparedTrackProgress,
    val markers: FeatureCollection,
)
