/*
 * Checks that a database left at schema version 1 is upgraded when the app first reads it. The
 * test writes the version-1 tables and one track row directly through SQLiteDatabase, sets the
 * version to 1 and closes the file. It then goes through the application's repositories. The
 * catalog must show the old row with its title, selection and the default RECENT sort order, and
 * the favourite column and the recording storage must both work afterwards.
 */
package com.galvitra.data.database

import android.database.sqlite.SQLiteDatabase
import com.galvitra.NavigatorApplication
import com.galvitra.domain.model.TrackSortOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavigatorDatabaseMigrationTest {
    @Test
    fun versionOneDatabaseOpensMigratedToSix() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication() as NavigatorApplication
        // The folder must exist because openOrCreateDatabase does not create it. The test only
        // works if this name is the file the application's repositories open, since otherwise they
        // would start on an empty database.
        val path = app.getDatabasePath("gpx-catalog.db").apply { parentFile!!.mkdirs() }
        // Version 1: the tables of NavigatorDatabase_Impl without what migrations 1..5 -> 6 add.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE `tracks` (`id` TEXT NOT NULL, `fileName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `trackName` TEXT, `importedAtMillis` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `pointCount` INTEGER, `segmentCount` INTEGER, `totalDistanceMeters` REAL, `problem` TEXT, PRIMARY KEY(`id`))")
            db.execSQL("CREATE UNIQUE INDEX `index_tracks_fileName` ON `tracks` (`fileName`)")
            db.execSQL("CREATE TABLE `catalog_settings` (`id` INTEGER NOT NULL, `selectedTrackId` TEXT, `legacyMigrationCompleted` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`selectedTrackId`) REFERENCES `tracks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
            db.execSQL("CREATE INDEX `index_catalog_settings_selectedTrackId` ON `catalog_settings` (`selectedTrackId`)")
            db.execSQL("INSERT INTO tracks VALUES ('t1', 't1.gpx', 'Old.gpx', 'Old', 1000, 10, 2, 1, 50.0, NULL)")
            // Settings row id 0 selects t1 and sets legacyMigrationCompleted to 1, so the test
            // expects t1 to stay selected after the upgrade.
            db.execSQL("INSERT INTO catalog_settings VALUES (0, 't1', 1)")
            // Setting the version to 1 before use closes the file means the app's later open finds
            // an old schema and has to upgrade it.
            db.version = 1
        }

        // This first repository read opens the database, so the upgrade runs here before the
        // catalog is emitted.
        val catalog = app.gpxRepository.observeCatalog().first()
        assertEquals("Old", catalog.tracks.single().title)
        assertEquals("t1", catalog.selectedTrackId)
        assertEquals(TrackSortOrder.RECENT, catalog.sortOrder)
        // Columns and tables from the later versions are usable.
        app.gpxRepository.setFavorite("t1", true)
        assertTrue(app.gpxRepository.observeCatalog().first().tracks.single().isFavorite)
        // With no recording ever started, current() must come back as null rather than fail on the
        // upgraded schema.
        assertNull(app.recordingRepository.current())
    }
}
