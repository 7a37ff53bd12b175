/*
 * Reads and writes the track catalog and the catalog settings row with id 0. The track list is a
 * Flow that re-emits when tracks or settings change, and each row is flagged selected by comparing
 * its id with selectedTrackId. Settings queries touch only the row with id 0, so the updates
 * change nothing until a settings row with that id has been inserted.
 */
package com.galvitra.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * Favorites come first. If sortOrder is 'NAME', tracks sort by displayName ignoring case; any
     * other value puts the newest import first. The unused CASE gives NULL for every row, so it
     * never changes the order.
     */
    @Transaction
    @Query(
        "SELECT tracks.*, " +
            "(tracks.id = (SELECT selectedTrackId FROM catalog_settings WHERE id = 0)) AS isSelected " +
            "FROM tracks ORDER BY isFavorite DESC, " +
            "CASE WHEN (SELECT sortOrder FROM catalog_settings WHERE id = 0) = 'NAME' THEN displayName END COLLATE NOCASE ASC, " +
            "CASE WHEN (SELECT sortOrder FROM catalog_settings WHERE id = 0) != 'NAME' THEN importedAtMillis END DESC"
    )
    fun observeTracks(): Flow<List<TrackWithSelection>>

    @Query("SELECT * FROM catalog_settings WHERE id = 0")
    fun observeSettings(): Flow<CatalogSettings?>

    @Insert
    suspend fun createSettings(settings: CatalogSettings)

    /**
     * Aborts with a constraint error when the id or the fileName already exists, because fileName
     * has a unique index.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(track: TrackEntity)

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun find(id: String): TrackEntity?

    @Query("SELECT * FROM tracks WHERE fileName = :fileName LIMIT 1")
    suspend fun findByFileName(fileName: String): TrackEntity?

    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE catalog_settings SET selectedTrackId = :id WHERE id = 0")
    suspend fun select(id: String?)

    @Query("UPDATE catalog_settings SET sortOrder = :order WHERE id = 0")
    suspend fun setSortOrder(order: String)

    @Query("SELECT * FROM catalog_settings WHERE id = 0")
    suspend fun settings(): CatalogSettings?

    @Query("""
        SELECT tracks.* FROM tracks
        INNER JOIN catalog_settings ON catalog_settings.selectedTrackId = tracks.id
        WHERE catalog_settings.id = 0
    """)
    /**
     * Returns null when no track is selected or the selected id matches no track, because the
     * inner join then yields no row.
     */
    suspend fun selected(): TrackEntity?

    @Query("UPDATE tracks SET customName = :name WHERE id = :id")
    suspend fun rename(id: String, name: String): Int

    /**
     * Like rename, this returns the count of updated rows, so 0 means that no track has this id.
     */
    @Query("UPDATE tracks SET isFavorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: String, favorite: Boolean): Int

    @Query("UPDATE catalog_settings SET legacyMigrationCompleted = 1 WHERE id = 0")
    suspend fun completeLegacyMigration()
}
