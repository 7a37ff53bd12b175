/*
 * Single-row table entity holding a Long counter value, keyed by id 0.
 */
package com.galvitra.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_counter")
data class RecordingCounter(
    @PrimaryKey val id: Int = 0,
    val value: Long,
)
