/*
 * Wraps one run of consecutive track points from one segment.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.TrackPoint

data class RecordingChunk(val points: List<TrackPoint>)
