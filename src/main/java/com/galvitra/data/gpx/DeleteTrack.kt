package com.galvitra.data.gpx

import androidx.room.withTransaction

import kotlin.jvm.internal.Ref

/**
 * Set the flag only after the delete transaction commits; a thrown delete leaves it unchanged.
 */
internal suspend fun LocalGpxRepository.deleteTrack(id: String, removed: Ref.BooleanRef) {
    database.withTransaction { dao.delete(id) }
    removed.element = true
}
