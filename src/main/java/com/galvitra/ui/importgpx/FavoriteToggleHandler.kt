/*
 * Adapts a checked-state callback into onFavorite calls carrying this track's id and the new
 * state.
 */
package com.galvitra.ui.importgpx

import com.galvitra.domain.model.SavedTrack

internal class FavoriteToggleHandler(
    private val onFavorite: (String, Boolean) -> Unit,
    private val track: SavedTrack,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onFavorite(track.id, checked)
}
