/*
 * Holds the track detail screen's state: the track, its summary, an offline map, separate track
 * and map errors, and a preview sketch.
 */
package com.galvitra.ui.importgpx

import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.Track
import com.galvitra.navigation.TrackSummary

data class TrackDetailUiState(
    val id: String? = null,
    val loading: Boolean = false,
    val track: Track? = null,
    val summary: TrackSummary? = null,
    val map: OfflineMap? = null,
    val error: String? = null,
    val mapError: String? = null,
    val sketch: TrackSketch = TrackSketch(),
)
