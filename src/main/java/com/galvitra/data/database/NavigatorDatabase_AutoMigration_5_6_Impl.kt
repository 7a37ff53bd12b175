package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

public class NavigatorDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "ALTER TABLE `tracks` ADD COLUMN `customName` TEXT DEFAULT NULL")
        // Tracks that already exist start as not favorite.
        SQLite.execSQL(
            connection,
            "ALTER TABLE `tracks` ADD COLUMN `isFavorite` INTEGER NOT NULL DEFAULT 0",
        )
        // SQLite needs a default to add a NOT NULL column; 'RECENT' matches the entity's default.
        SQLite.execSQL(
            connection,
            "ALTER TABLE `catalog_settings` ADD COLUMN `sortOrder` TEXT NOT NULL DEFAULT 'RECENT'",
        )
    }
}
