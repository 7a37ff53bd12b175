/*
 * Groups saved tracks with the selected track id and sort order.
 */
package com.galvitra.domain.model

data class GpxCatalog(
    val tracks: List<SavedTrack>,
    val selectedTrackId: String?,
    val sortOrder: TrackSortOrder = TrackSortOrder.RECENT
)
