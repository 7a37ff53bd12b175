/*
 * Builds and checks the SQLite schema behind NavigatorDatabase and hands out its two DAOs. When
 * the file has no schema, Room calls createAllTables, which makes five tables and stamps the
 * schema hash. On each open, onOpen turns on foreign keys before starting change tracking, and
 * onValidateSchema compares every table with the layout the entities expect. Files at versions 1
 * to 5 reach version 6 through the chain of auto migrations. The invalidation tracker and
 * clearAllTables name the same five tables, so adding a table means adding it to each of these
 * lists.
 */
package com.galvitra.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class NavigatorDatabase_Impl : NavigatorDatabase() {
  /**
   * Built on the first tracks() call and reused afterwards; Kotlin's default lazy is synchronized,
   * so concurrent first calls still get a single TrackDao_Impl bound to this database.
   */
  private val _trackDao: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  /**
   * Same once-only creation as the track DAO, triggered by the first recordings() call.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  /**
   * Room asks for this delegate when opening the file and uses it to create, migrate, check and
   * prepare the schema.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // 6 is the schema version the auto migrations must reach. The first hash must stay equal to
    // the one inserted into room_master_table in createAllTables, because Room compares the stored
    // value with it on open to notice a schema that changed without a version bump.
    val _openDelegate = object : RoomOpenDelegate(6,
        "20eeec453c2f2ebf7b0f24cbe6cc5b55", "d8b1b979da2e82262f65bc3f5b69b3ad") {
      // Runs when the file has no schema; every statement uses IF NOT EXISTS, so repeating it over
      // existing tables changes nothing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // isFavorite carries DEFAULT 0, so rows written without it read as not favourite;
        // onValidateSchema expects that same default text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`id` TEXT NOT NULL, `fileName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `trackName` TEXT, `importedAtMillis` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `pointCount` INTEGER, `segmentCount` INTEGER, `totalDistanceMeters` REAL, `problem` TEXT, `activityMode` TEXT, `customName` TEXT, `isFavorite` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Unique on fileName, so two track rows can never share a file name.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_fileName` ON `tracks` (`fileName`)")
        // While foreign keys are on, which onOpen ensures, deleting a track sets selectedTrackId
        // to NULL here instead of failing; sortOrder falls back to 'RECENT' when no value is
        // given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_settings` (`id` INTEGER NOT NULL, `selectedTrackId` TEXT, `legacyMigrationCompleted` INTEGER NOT NULL, `sortOrder` TEXT NOT NULL DEFAULT 'RECENT', PRIMARY KEY(`id`), FOREIGN KEY(`selectedTrackId`) REFERENCES `tracks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_settings_selectedTrackId` ON `catalog_settings` (`selectedTrackId`)")
        // sourceTrackId has no foreign key, so deleting a track leaves recordings that name it
        // unchanged; pending and endedAtMillis are the columns RecordingDao.finish sets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `sourceTrackId` TEXT, `title` TEXT NOT NULL, `pending` INTEGER NOT NULL, `endedAtMillis` INTEGER, `trackName` TEXT, `activityMode` TEXT, PRIMARY KEY(`id`))")
        // Points are keyed by recording and sequence, so each recording holds at most one point
        // per sequence number. Deleting the recording row, as RecordingDao.delete does, cascades
        // to all its points.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_points` (`recordingId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `segment` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL, `timestampMillis` INTEGER NOT NULL, `elapsedMillis` INTEGER NOT NULL, `accuracyMeters` REAL NOT NULL, `speedMetersPerSecond` REAL, `isTrackPoint` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`recordingId`, `sequence`), FOREIGN KEY(`recordingId`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Holds a single row with id 0, read by RecordingDao.counter() and overwritten by the
        // REPLACE insert that takes a RecordingCounter.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_counter` (`id` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table; row 42 stores the identity hash that later opens compare
        // against the delegate's first hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20eeec453c2f2ebf7b0f24cbe6cc5b55')")
      }

      // Drops the same five tables createAllTables makes, for when Room rebuilds the schema from
      // scratch.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_points`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_counter`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking on this connection, so observers of the five tables listed in
        // createInvalidationTracker get notified.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes the full-text-search sync triggers Room
      // maintains, so migrations work on plain tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the five tables in a fixed order and returns at the first mismatch. The failure
      // message therefore names only that table, printing the expected layout followed by the one
      // found.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Each Column gives name, type affinity, not-null flag, primary key position (0 means not
        // part of the key) and default value text.
        val _columnsTracks = mutableMapOf<String, TableInfo.Column>()
        _columnsTracks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("trackName", TableInfo.Column("trackName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("importedAtMillis", TableInfo.Column("importedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("pointCount", TableInfo.Column("pointCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("segmentCount", TableInfo.Column("segmentCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("totalDistanceMeters", TableInfo.Column("totalDistanceMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("problem", TableInfo.Column("problem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("activityMode", TableInfo.Column("activityMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("customName", TableInfo.Column("customName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as text, so it must read "0" exactly as written in the CREATE
        // TABLE statement.
        _columnsTracks.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTracks = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesTracks = mutableSetOf<TableInfo.Index>()
        // Expected index: unique, one column, ascending, matching index_tracks_fileName.
        _indicesTracks.add(TableInfo.Index("index_tracks_fileName", true, listOf("fileName"),
            listOf("ASC")))
        val _infoTracks = TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks)
        // read() collects the table's actual columns, foreign keys and indices from the open
        // connection, for comparison with the expected TableInfo.
        val _existingTracks = read(connection, "tracks")
        if (!_infoTracks.equals(_existingTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracks(com.galvitra.data.database.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTracks + """
              |
              | Found:
              |""".trimMargin() + _existingTracks)
        }
        val _columnsCatalogSettings = mutableMapOf<String, TableInfo.Column>()
        _columnsCatalogSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSettings.put("selectedTrackId", TableInfo.Column("selectedTrackId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSettings.put("legacyMigrationCompleted", TableInfo.Column("legacyMigrationCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Quoted because SQLite reports a text default with its quotes, as it appears in the
        // CREATE TABLE statement.
        _columnsCatalogSettings.put("sortOrder", TableInfo.Column("sortOrder", "TEXT", true, 0, "'RECENT'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogSettings = mutableSetOf<TableInfo.ForeignKey>()
        // Arguments are referenced table, ON DELETE action, ON UPDATE action, local columns and
        // referenced columns, so this encodes SET NULL when the referenced track is deleted.
        _foreignKeysCatalogSettings.add(TableInfo.ForeignKey("tracks", "SET NULL", "NO ACTION",
            listOf("selectedTrackId"), listOf("id")))
        val _indicesCatalogSettings = mutableSetOf<TableInfo.Index>()
        _indicesCatalogSettings.add(TableInfo.Index("index_catalog_settings_selectedTrackId", false,
            listOf("selectedTrackId"), listOf("ASC")))
        val _infoCatalogSettings = TableInfo("catalog_settings", _columnsCatalogSettings,
            _foreignKeysCatalogSettings, _indicesCatalogSettings)
        val _existingCatalogSettings = read(connection, "catalog_settings")
        if (!_infoCatalogSettings.equals(_existingCatalogSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_settings(com.galvitra.data.database.CatalogSettings).
              | Expected:
              |""".trimMargin() + _infoCatalogSettings + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSettings)
        }
        val _columnsRecordings = mutableMapOf<String, TableInfo.Column>()
        _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sourceTrackId", TableInfo.Column("sourceTrackId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("endedAtMillis", TableInfo.Column("endedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("trackName", TableInfo.Column("trackName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("activityMode", TableInfo.Column("activityMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRecordings = mutableSetOf<TableInfo.Index>()
        // recordings is expected to have no foreign keys and no indices, so any found in the file
        // fail this check.
        val _infoRecordings = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings,
            _indicesRecordings)
        val _existingRecordings = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recordings(com.galvitra.data.database.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        val _columnsRecordingPoints = mutableMapOf<String, TableInfo.Column>()
        _columnsRecordingPoints.put("recordingId", TableInfo.Column("recordingId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes sequence the second part of the composite key, after recordingId at
        // position 1.
        _columnsRecordingPoints.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("segment", TableInfo.Column("segment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("elevation", TableInfo.Column("elevation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("elapsedMillis", TableInfo.Column("elapsedMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingPoints.put("speedMetersPerSecond", TableInfo.Column("speedMetersPerSecond", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default "1" marks a point inserted without this column as a track point.
        _columnsRecordingPoints.put("isTrackPoint", TableInfo.Column("isTrackPoint", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingPoints = mutableSetOf<TableInfo.ForeignKey>()
        // CASCADE here is what lets deleting a recording remove its points.
        _foreignKeysRecordingPoints.add(TableInfo.ForeignKey("recordings", "CASCADE", "NO ACTION",
            listOf("recordingId"), listOf("id")))
        val _indicesRecordingPoints = mutableSetOf<TableInfo.Index>()
        val _infoRecordingPoints = TableInfo("recording_points", _columnsRecordingPoints,
            _foreignKeysRecordingPoints, _indicesRecordingPoints)
        val _existingRecordingPoints = read(connection, "recording_points")
        if (!_infoRecordingPoints.equals(_existingRecordingPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_points(com.galvitra.data.database.RecordingPointEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingPoints + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingPoints)
        }
        val _columnsRecordingCounter = mutableMapOf<String, TableInfo.Column>()
        _columnsRecordingCounter.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingCounter.put("value", TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingCounter = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRecordingCounter = mutableSetOf<TableInfo.Index>()
        val _infoRecordingCounter = TableInfo("recording_counter", _columnsRecordingCounter,
            _foreignKeysRecordingCounter, _indicesRecordingCounter)
        val _existingRecordingCounter = read(connection, "recording_counter")
        if (!_infoRecordingCounter.equals(_existingRecordingCounter)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_counter(com.galvitra.data.database.RecordingCounter).
              | Expected:
              |""".trimMargin() + _infoRecordingCounter + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingCounter)
        }
        // All five tables matched, so no error message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no FTS shadow tables or views; the five names are
   * the tables observers can watch.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap = mutableMapOf<String, String>()
    val _viewTables = mutableMapOf<String, Set<String>>()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "catalog_settings",
        "recordings", "recording_points", "recording_counter")
  }

  public override fun clearAllTables() {
    // true makes Room relax foreign key enforcement during the deletes, so the order in which the
    // five tables are cleared does not matter.
    super.performClear(true, "tracks", "catalog_settings", "recordings", "recording_points",
        "recording_counter")
  }

  /**
   * Lists, per DAO interface, the type converter classes its implementation requires; Room checks
   * them against the converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: none of the auto migrations below needs a spec instance.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Each migration moves the file up one version, from 1 to 2 through 5 to 6. A file at version
    // 3, for example, runs the last three in order to reach version 6.
    val _autoMigrations = mutableListOf<Migration>()
    _autoMigrations.add(NavigatorDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(NavigatorDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(NavigatorDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(NavigatorDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(NavigatorDatabase_AutoMigration_5_6_Impl())
    return _autoMigrations
  }

  /**
   * Returns the single lazily built TrackDao, so every caller shares it.
   */
  public override fun tracks(): TrackDao = _trackDao.value

  /**
   * Same shared-instance behaviour for the recording DAO.
   */
  public override fun recordings(): RecordingDao = _recordingDao.value
}
