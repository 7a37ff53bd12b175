package com.galvitra.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One recording, stored in the recordings table that the recordings DAO queries.
 */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey val id: String,
    val startedAtMillis: Long,
    val sourceTrackId: String?,
    val title: String,
    val pending: Boolean = false,
    val endedAtMillis: Long? = null,
    val trackName: String? = null,
    val activityMode: String? = null
)
