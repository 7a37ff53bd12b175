package com.galvitra.data.gpx

import androidx.room.withTransaction

import com.galvitra.data.database.TrackEntity

import kotlin.jvm.internal.Ref

internal suspend fun LocalGpxRepository.importTrack(id: String, entry: TrackEntity, registered: Ref.BooleanRef) {
    database.withTransaction {
        dao.insert(entry)
        // Select the new track only when nothing is being navigated; it commits together with the
        // insert.
        if (navigationTrackId.get() == null) dao.select(id)
    }
    // Reached only once the transaction has committed.
    registered.element = true
}
