package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

public class NavigatorDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
     override fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this statement run without failing when the table already exists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `sourceTrackId` TEXT, `title` TEXT NOT NULL, `pending` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The key (recordingId, sequence) keeps point numbers unique per recording; ON DELETE
        // CASCADE removes points along with their recording.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `recording_points` (`recordingId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `segment` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL, `timestampMillis` INTEGER NOT NULL, `elapsedMillis` INTEGER NOT NULL, `accuracyMeters` REAL NOT NULL, PRIMARY KEY(`recordingId`, `sequence`), FOREIGN KEY(`recordingId`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `recording_counter` (`id` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }
}
