package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

public class NavigatorDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
     override fun migrate(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "ALTER TABLE `recordings` ADD COLUMN `endedAtMillis` INTEGER DEFAULT NULL")
        SQLite.execSQL(connection, "ALTER TABLE `recording_points` ADD COLUMN `speedMetersPerSecond` REAL DEFAULT NULL")
        // Points stored before version 3 get isTrackPoint 1 and NULL speed.
        SQLite.execSQL(connection, "ALTER TABLE `recording_points` ADD COLUMN `isTrackPoint` INTEGER NOT NULL DEFAULT 1")
    }
}
