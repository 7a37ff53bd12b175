package com.galvitra.data.gpx

import com.galvitra.data.database.CatalogSettings
import com.galvitra.data.database.TrackEntity

internal suspend fun LocalGpxRepository.migrateLegacyTrack(legacy: TrackEntity?) {
    // Settings are created even when there is no legacy track.
    dao.createSettings(CatalogSettings())
    legacy?.let {
        val existing = dao.findByFileName(it.fileName)
        // Reuse an entry with the same file name instead of inserting a duplicate.
        if (existing == null) dao.insert(it)
        dao.select(existing?.id ?: it.id)
    }
    dao.completeLegacyMigration()
}
