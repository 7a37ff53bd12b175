/*
 * Stores each recorded GPS point of a recording, ordered by sequence and grouped by segment.
 */
package com.galvitra.data.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows each sequence number once per recording, and deleting a recording
 * deletes its points through the cascade.
 */
@Entity(
    tableName = "recording_points",
    primaryKeys = ["recordingId", "sequence"],
    foreignKeys = [ForeignKey(
        entity = RecordingEntity::class,
        parentColumns = ["id"],
        childColumns = ["recordingId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("recordingId")]
)
data class RecordingPointEntity(
    val recordingId: String,
    val sequence: Int,
    val segment: Int,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double?,
    val timestampMillis: Long,
    val elapsedMillis: Long,
    val accuracyMeters: Float,
    val speedMetersPerSecond: Float? = null,
    val isTrackPoint: Boolean = true
)
