/*
 * Pairs a stored track with whether the catalog settings select it.
 */
package com.galvitra.data.database

import androidx.room.Embedded

data class TrackWithSelection(
    @Embedded val track: TrackEntity,
    val isSelected: Boolean
)
