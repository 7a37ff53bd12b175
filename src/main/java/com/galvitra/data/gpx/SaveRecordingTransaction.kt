package com.galvitra.data.gpx

import androidx.room.withTransaction

import com.galvitra.data.database.RecordingCounter
import com.galvitra.data.database.RecordingDao
import com.galvitra.data.database.TrackEntity

import kotlin.jvm.internal.Ref

internal suspend fun saveRecordingTransaction(
    repository: LocalGpxRepository,
    registered: Ref.BooleanRef,
    entry: TrackEntity,
    id: String,
    recordings: RecordingDao,
    next: Long,
    recordingId: String
) {
    // Insert, selection, counter update and recording deletion commit together or not at all.
    repository.database.withTransaction {
        repository.dao.insert(entry)
        if (repository.navigationTrackId.get() == null) {
            repository.dao.select(id)
        }
        recordings.counter(RecordingCounter(next = next))
        recordings.delete(recordingId)
    }
    // Reached only after the transaction commits; any exception leaves the flag unchanged.
    registered.element = true
}
