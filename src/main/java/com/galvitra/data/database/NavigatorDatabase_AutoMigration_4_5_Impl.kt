/*
 * Upgrades from schema 4 to 5 by adding a nullable activityMode text column to both tracks and
 * recordings; existing rows read NULL.
 */
package com.galvitra.data.database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

public class NavigatorDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
     override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tracks` ADD COLUMN `activityMode` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `recordings` ADD COLUMN `activityMode` TEXT DEFAULT NULL")
    }
}
