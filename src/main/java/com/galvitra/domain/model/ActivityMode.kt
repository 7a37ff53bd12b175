/*
 * Picks the activity mode: a matching restored name wins, otherwise a track id means navigation
 * and no track id means free recording.
 */
package com.galvitra.domain.model

/**
 * Mutually exclusive interaction modes of the current activity.
 */
enum class ActivityMode {
    NAVIGATION,
    FREE_RECORDING,
    COCKPIT;

    companion object {
        fun forTrack(trackId: String?): ActivityMode =
            if (trackId == null) FREE_RECORDING else NAVIGATION

        fun restored(value: String?, trackId: String?): ActivityMode = entries
            .firstOrNull { it.name == value }
            ?: forTrack(trackId)
    }
}
