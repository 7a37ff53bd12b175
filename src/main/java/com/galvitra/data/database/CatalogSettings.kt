/*
 * Room entity for catalog preferences. Because id defaults to 0, every row built with defaults has
 * the same primary key.
 */
package com.galvitra.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_settings")
data class CatalogSettings(
    @PrimaryKey val id: Int = 0,
    val selectedTrackId: String? = null,
    val legacyMigrationCompleted: Boolean = false,
    val sortOrder: String = "RECENT",
)
