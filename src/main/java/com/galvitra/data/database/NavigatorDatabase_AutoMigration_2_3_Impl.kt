/*
 * Upgrades from schema 2 to 3 with three new columns. Two nullable columns give existing rows
 * NULL.
 */
package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

public class NavigatorDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
     override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `recordings` ADD COLUMN `endedAtMillis` INTEGER DEFAULT NULL")
        connection.execSQL("ALTER TABLE `recording_points` ADD COLUMN `speedMetersPerSecond` REAL DEFAULT NULL")
        // NOT NULL needs a default, so every existing point is marked as a track point (1).
        connection.execSQL("ALTER TABLE `recording_points` ADD COLUMN `isTrackPoint` INTEGER NOT NULL DEFAULT 1")
    }
}
