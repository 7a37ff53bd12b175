package com.galvitra.data.gpx

import com.galvitra.data.database.CatalogSettings
import com.galvitra.data.database.TrackWithSelection
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.GpxCatalog
import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.TrackSortOrder

internal fun combineCatalog(rows: List<TrackWithSelection>, settings: CatalogSettings?): GpxCatalog {
    val tracks = rows.map { row ->
        with(row.track) {
            // An activityMode matching no ActivityMode entry becomes null rather than failing the
            // catalog.
            SavedTrack(
                id, displayName, trackName, importedAtMillis, sizeBytes,
                pointCount, segmentCount, totalDistanceMeters, problem,
                ActivityMode.entries.firstOrNull { it.name == activityMode }, customName, isFavorite
            )
        }
    }
    // The first row flagged isSelected supplies the selected id; none gives null.
    return GpxCatalog(tracks, rows.firstOrNull { it.isSelected }?.track?.id, TrackSortOrder.restored(settings?.sortOrder))
}
