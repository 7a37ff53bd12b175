/*
 * Immutable snapshot of a recording: chunked track lines, track-point count, distance, statistics
 * and session metadata; each update replaces it with a copy.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.ActivityMode

data class RecordingState(
    val id: String? = null,
    val active: Boolean = false,
    val pending: Boolean = false,
    val chunks: List<RecordingChunk> = emptyList(),
    val pointCount: Int = 0,
    val distanceMeters: Double = 0.0,
    val startedAtMillis: Long = 0L,
    val error: String? = null,
    val statistics: RecordingStatistics = RecordingStatistics(),
    val mode: ActivityMode = ActivityMode.FREE_RECORDING,
    val title: String? = null,
    val endedAtMillis: Long? = null,
    /** Track the recording was started on; null for free recordings and cockpit. */
    val trackId: String? = null,
)
