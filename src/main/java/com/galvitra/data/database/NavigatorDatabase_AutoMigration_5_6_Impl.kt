/*
 * Upgrades from schema 5 to 6. Existing tracks get a NULL customName and isFavorite set to 0 (not
 * a favorite).
 */
package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

public class NavigatorDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tracks` ADD COLUMN `customName` TEXT DEFAULT NULL")
        connection.execSQL(
            "ALTER TABLE `tracks` ADD COLUMN `isFavorite` INTEGER NOT NULL DEFAULT 0",
        )
        // The 'RECENT' default matches the default sortOrder in CatalogSettings, so existing
        // settings rows get the same value that newly built ones have.
        connection.execSQL(
            "ALTER TABLE `catalog_settings` ADD COLUMN `sortOrder` TEXT NOT NULL DEFAULT 'RECENT'",
        )
    }
}
