/*
 * Upgrades from schema 1 to 2 by creating the recordings, recording_points and recording_counter
 * tables. IF NOT EXISTS means a table that is already present is left unchanged.
 */
package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

public class NavigatorDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
     override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `sourceTrackId` TEXT, `title` TEXT NOT NULL, `pending` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Points are keyed by recording and sequence, so one sequence number appears only once per
        // recording. Deleting a recording cascades to its points.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_points` (`recordingId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `segment` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL, `timestampMillis` INTEGER NOT NULL, `elapsedMillis` INTEGER NOT NULL, `accuracyMeters` REAL NOT NULL, PRIMARY KEY(`recordingId`, `sequence`), FOREIGN KEY(`recordingId`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_counter` (`id` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }
}
