/*
 * Room database over five entities at schema version 6. A chain of auto migrations upgrades an
 * older install one step at a time, for example from 3 through 4 and 5 to 6. exportSchema keeps
 * the schema files that auto migrations are generated from.
 */
package com.galvitra.data.database

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * A schema change needs a higher version number and a matching AutoMigration entry from the
 * previous version.
 */
@Database(
    entities = [
        TrackEntity::class,
        CatalogSettings::class,
        RecordingEntity::class,
        RecordingPointEntity::class,
        RecordingCounter::class,
    ],
    version = 6,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5),
        AutoMigration(from = 5, to = 6),
    ],
)
abstract class NavigatorDatabase : RoomDatabase() {
    abstract fun tracks(): TrackDao
    abstract fun recordings(): RecordingDao
}
