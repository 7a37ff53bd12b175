/*
 * Holds one stored track's file metadata and optional stats, with a title that prefers a custom
 * name, then the track name, then the display name.
 */
package com.galvitra.domain.model

data class SavedTrack(
    val id: String,
    val displayName: String,
    val trackName: String?,
    val importedAtMillis: Long,
    val sizeBytes: Long,
    val pointCount: Int?,
    val segmentCount: Int?,
    val totalDistanceMeters: Double?,
    val problem: String?,
    val activityMode: ActivityMode? = null,
    val customName: String? = null,
    val isFavorite: Boolean = false,
) {
    /**
     * Blank values fall through, so a custom name of only spaces shows the next option.
     */
    val title: String
        get() = customName?.takeIf { it.isNotBlank() }
            ?: trackName?.takeIf { it.isNotBlank() }
            ?: displayName
}
