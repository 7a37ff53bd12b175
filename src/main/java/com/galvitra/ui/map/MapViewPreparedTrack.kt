/*
 * Returns the prepared overlay for a track, or null when there is no track.
 */
package com.galvitra.ui.map

import com.galvitra.domain.model.Track

internal fun preparedTrackOverlay(track: Track?): PreparedTrackOverlay? {
    if (track == null) return null
    return prepareTrackOverlay(track)
}
