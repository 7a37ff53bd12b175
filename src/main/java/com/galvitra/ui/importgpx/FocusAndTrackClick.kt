/*
 * Click callback that first clears the current focus and then passes this track's id to onTrack,
 * in that order.
 */
package com.galvitra.ui.importgpx

import androidx.compose.ui.focus.FocusManager
import com.galvitra.domain.model.SavedTrack

internal class FocusAndTrackClick(
    private val focusManager: FocusManager,
    private val onTrack: (String) -> Unit,
    private val track: SavedTrack,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        onTrack(track.id)
    }
}
