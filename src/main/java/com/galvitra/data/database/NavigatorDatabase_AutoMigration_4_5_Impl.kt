package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

public class NavigatorDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
     override fun migrate(connection: SQLiteConnection) {
        // Existing tracks and recordings read NULL for activityMode.
        SQLite.execSQL(connection, "ALTER TABLE `tracks` ADD COLUMN `activityMode` TEXT DEFAULT NULL")
        SQLite.execSQL(connection, "ALTER TABLE `recordings` ADD COLUMN `activityMode` TEXT DEFAULT NULL")
    }
}
