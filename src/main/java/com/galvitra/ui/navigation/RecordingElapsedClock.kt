package com.galvitra.ui.navigation

/**
 * Keeps one monotonic origin per recording. A new recording identity, a new start timestamp or a
 * monotonic clock that went backwards starts a new origin.
 */
class RecordingElapsedClock {
    private var recordingId: String? = null
    private var startedAtMillis = NOT_RUNNING
    private var initialElapsedMillis = 0L
    private var monotonicAnchorMillis = 0L

    fun elapsedMillis(
        recordingId: String,
        startedAtMillis: Long,
        wallMillis: Long,
        elapsedMillis: Long,
    ): Long? {
        if (startedAtMillis <= NOT_RUNNING) return null
        if (this.recordingId != recordingId ||
            this.startedAtMillis != startedAtMillis ||
            elapsedMillis < monotonicAnchorMillis
        ) {
            this.recordingId = recordingId
            this.startedAtMillis = startedAtMillis
            monotonicAnchorMillis = elapsedMillis
            // The wall clock is read only when re-anchoring, so later wall-clock changes do not
            // shift the elapsed time.
            initialElapsedMillis = (wallMillis - startedAtMillis).coerceAtLeast(0L)
        }
        // With start 1,000, wall 11,000 and monotonic 500 on the first call, the result is 10,000;
        // monotonic 2,500 later gives 12,000.
        return initialElapsedMillis + (elapsedMillis - monotonicAnchorMillis).coerceAtLeast(0L)
    }

    fun clear() {
        // Forgetting the id forces the next call to re-anchor.
        recordingId = null
    }

    private companion object {
        const val NOT_RUNNING = 0L
    }
}
