/*
 * Upgrades from schema 3 to 4 by adding a nullable trackName to recordings; existing rows read
 * NULL.
 */
package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

public class NavigatorDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
     override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `recordings` ADD COLUMN `trackName` TEXT DEFAULT NULL")
    }
}
