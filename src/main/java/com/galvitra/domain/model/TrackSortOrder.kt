/*
 * Lists the ways tracks can be sorted; restored maps a stored name back, falling back to RECENT.
 */
package com.galvitra.domain.model

enum class TrackSortOrder {
    RECENT,
    NAME,
    DISTANCE_ASC,
    DISTANCE_DESC
    ;

    companion object {
        fun restored(value: String?): TrackSortOrder = entries.firstOrNull { it.name == value } ?: RECENT
    }
}
