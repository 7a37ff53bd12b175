/*
 * Holds one imported track file with its optional parsed statistics, a user name and a favorite
 * flag.
 */
package com.galvitra.data.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique fileName index rejects a second track with the same file, so findByFileName matches
 * at most one row.
 */
@Entity(tableName = "tracks", indices = [Index(value = ["fileName"], unique = true)])
data class TrackEntity(
    @PrimaryKey val id: String,
    val fileName: String,
    val displayName: String,
    val trackName: String?,
    val importedAtMillis: Long,
    val sizeBytes: Long,
    val pointCount: Int?,
    val segmentCount: Int?,
    val totalDistanceMeters: Double?,
    val problem: String? = null,
    val activityMode: String? = null,
    val customName: String? = null,
    val isFavorite: Boolean = false
)
