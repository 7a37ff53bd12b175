/*
 * Stores imported tracks in the `tracks` table and one settings row (id 0) in `catalog_settings`,
 * and turns SQLite rows back into TrackEntity, TrackWithSelection and CatalogSettings objects.
 * Writes run through performSuspending on a writable connection inside a transaction, and one-shot
 * reads use a read-only connection. The observe methods return Flows from createFlow, which re-run
 * their query whenever a listed table changes. The current selection lives only in
 * catalog_settings.selectedTrackId and is matched against tracks.id at read time, so select and
 * delete both change what observeTracks and selected report. Every UPDATE on settings targets row
 * 0, so createSettings must have stored that row first or those updates change nothing.
 */
package com.galvitra.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds one database handle and two insert adapters that are built once in init and reused. Every
 * method gets its own connection through a Room helper, prepares its statement there and closes it
 * in a finally block, so no statement outlives a call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
internal class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  /**
   * Every helper call receives this database. performSuspending and createFlow take connections
   * from it, and createFlow also uses it to learn when the tables it watches are written.
   */
  private val __db: RoomDatabase

  /**
   * Inserts whole TrackEntity rows with INSERT OR ABORT, so a constraint conflict fails the
   * statement and the insert call throws instead of replacing the stored row.
   */
  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

  /**
   * Inserts the settings row with INSERT OR IGNORE. On a constraint conflict the new row is
   * dropped without error and the stored row keeps its values.
   */
  private val __insertAdapterOfCatalogSettings: EntityInsertAdapter<CatalogSettings>
  /**
   * Both adapters capture nothing but their SQL and bind logic, so one instance of each serves
   * every later call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
      // The thirteen column names here fix the placeholder positions: bind must put each value at
      // the same 1-based index as its column in this list, so adding or reordering a column means
      // changing both places together.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tracks` (`id`,`fileName`,`displayName`,`trackName`,`importedAtMillis`,`sizeBytes`,`pointCount`,`segmentCount`,`totalDistanceMeters`,`problem`,`activityMode`,`customName`,`isFavorite`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each nullable property is copied to a local and bound as SQL NULL when absent, otherwise
      // as its typed value. A NULL written here reads back as null through the isNull checks in
      // the read methods.
      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fileName)
        statement.bindText(3, entity.displayName)
        val _tmpTrackName: String? = entity.trackName
        if (_tmpTrackName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTrackName)
        }
        // importedAtMillis and sizeBytes are non-null Longs and are bound directly with no null
        // branch.
        statement.bindLong(5, entity.importedAtMillis)
        statement.bindLong(6, entity.sizeBytes)
        val _tmpPointCount: Int? = entity.pointCount
        if (_tmpPointCount == null) {
          statement.bindNull(7)
        } else {
          // SQLite integers are 64-bit, so the Int count is widened to Long for binding. The read
          // methods narrow it back with toInt.
          statement.bindLong(7, _tmpPointCount.toLong())
        }
        val _tmpSegmentCount: Int? = entity.segmentCount
        if (_tmpSegmentCount == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSegmentCount.toLong())
        }
        val _tmpTotalDistanceMeters: Double? = entity.totalDistanceMeters
        if (_tmpTotalDistanceMeters == null) {
          statement.bindNull(9)
        } else {
          // Distance is stored as a REAL, and getDouble reads it back as the same Double.
          statement.bindDouble(9, _tmpTotalDistanceMeters)
        }
        val _tmpProblem: String? = entity.problem
        if (_tmpProblem == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpProblem)
        }
        val _tmpActivityMode: String? = entity.activityMode
        if (_tmpActivityMode == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpActivityMode)
        }
        val _tmpCustomName: String? = entity.customName
        if (_tmpCustomName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCustomName)
        }
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0. The readers
        // treat any non-zero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
      }
    }
    this.__insertAdapterOfCatalogSettings = object : EntityInsertAdapter<CatalogSettings>() {
      // Four placeholders: id, selectedTrackId, legacyMigrationCompleted and sortOrder, in the
      // order bind fills them.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `catalog_settings` (`id`,`selectedTrackId`,`legacyMigrationCompleted`,`sortOrder`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogSettings) {
        // The Int id is widened to Long. The read queries and updates all look for id 0.
        statement.bindLong(1, entity.id.toLong())
        val _tmpSelectedTrackId: String? = entity.selectedTrackId
        if (_tmpSelectedTrackId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSelectedTrackId)
        }
        // legacyMigrationCompleted is stored as 1 or 0 and read back as `!= 0`.
        val _tmp: Int = if (entity.legacyMigrationCompleted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // sortOrder is a non-null String bound as text. The read methods take it with getText and
        // no null check.
        statement.bindText(4, entity.sortOrder)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction. The row id that the adapter's
   * insert produces is not returned; the call yields Unit.
   */
  public override suspend fun insert(track: TrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, track)
  }

  /**
   * Stores the settings row under the same write-transaction rules as insert. Because of OR
   * IGNORE, a conflicting call changes nothing and raises no error.
   */
  public override suspend fun createSettings(settings: CatalogSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogSettings.insert(_connection, settings)
  }

  /**
   * Emits the full track list with a per-row selection flag and emits it again after every change
   * to either table.
   */
  public override fun observeTracks(): Flow<List<TrackWithSelection>> {
    // For each track the CASE gives isSelected 1 when its id equals the selectedTrackId of
    // settings row 0. If that row is missing or its selectedTrackId is NULL, the subquery is NULL,
    // the comparison is not true and every row gets 0. Rows sort newest import first, with ties
    // broken by id. For example, a(100), b(200) and c(200) come out as b, c, a.
    val _sql: String = """
        |
        |        SELECT tracks.*, CASE WHEN tracks.id =
        |        (SELECT selectedTrackId FROM catalog_settings WHERE id = 0)
        |        THEN 1 ELSE 0 END AS isSelected
        |        FROM tracks ORDER BY importedAtMillis DESC, id ASC
        |    
        """.trimMargin()
    // Both table names are passed so that a select call, which writes only catalog_settings, also
    // re-runs this query and re-emits the list. The false argument means the query does not run
    // inside a transaction.
    return createFlow(__db, false, arrayOf("catalog_settings", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row mapping throws.
      try {
        // Column positions are looked up by name once per run, before stepping.
        // getColumnIndexOrThrow throws when a name is absent from the result, so a renamed column
        // fails here rather than returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfImportedAtMillis: Int = getColumnIndexOrThrow(_stmt, "importedAtMillis")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfSegmentCount: Int = getColumnIndexOrThrow(_stmt, "segmentCount")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfActivityMode: Int = getColumnIndexOrThrow(_stmt, "activityMode")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        // isSelected comes from the CASE alias in the query, not from a stored tracks column.
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _result: MutableList<TrackWithSelection> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: TrackWithSelection
          val _tmp: Boolean
          // The CASE yields only 0 or 1, so this is true for the one track whose id matches the
          // stored selection.
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt() != 0
          val _tmpTrack: TrackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpImportedAtMillis: Long
          _tmpImportedAtMillis = _stmt.getLong(_columnIndexOfImportedAtMillis)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpPointCount: Int?
          if (_stmt.isNull(_columnIndexOfPointCount)) {
            _tmpPointCount = null
          } else {
            // toInt keeps only the low 32 bits of the stored Long, so counts are expected to fit
            // in Int.
            _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          }
          val _tmpSegmentCount: Int?
          if (_stmt.isNull(_columnIndexOfSegmentCount)) {
            _tmpSegmentCount = null
          } else {
            _tmpSegmentCount = _stmt.getLong(_columnIndexOfSegmentCount).toInt()
          }
          val _tmpTotalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceMeters)) {
            _tmpTotalDistanceMeters = null
          } else {
            _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          }
          val _tmpProblem: String?
          if (_stmt.isNull(_columnIndexOfProblem)) {
            _tmpProblem = null
          } else {
            _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          }
          val _tmpActivityMode: String?
          if (_stmt.isNull(_columnIndexOfActivityMode)) {
            _tmpActivityMode = null
          } else {
            _tmpActivityMode = _stmt.getText(_columnIndexOfActivityMode)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp_1 != 0
          // Arguments are passed by position, so their order must match TrackEntity's constructor
          // parameters, the same order as the insert column list.
          _tmpTrack = TrackEntity(_tmpId,_tmpFileName,_tmpDisplayName,_tmpTrackName,_tmpImportedAtMillis,_tmpSizeBytes,_tmpPointCount,_tmpSegmentCount,_tmpTotalDistanceMeters,_tmpProblem,_tmpActivityMode,_tmpCustomName,_tmpIsFavorite)
          // Pairs the mapped track with its selection flag. TrackEntity itself has no selection
          // field.
          _item = TrackWithSelection(_tmpTrack,_tmp)
          _result.add(_item)
        }
        // The finished list is the value the Flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the track whose id equals the stored selection. It returns null when settings row 0 is
   * missing, when selectedTrackId is NULL, or when that id no longer exists in tracks, for example
   * after delete. It runs on a read-only connection without a transaction.
   */
  public override suspend fun selected(): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE id = (SELECT selectedTrackId FROM catalog_settings WHERE id = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfImportedAtMillis: Int = getColumnIndexOrThrow(_stmt, "importedAtMillis")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfSegmentCount: Int = getColumnIndexOrThrow(_stmt, "segmentCount")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfActivityMode: Int = getColumnIndexOrThrow(_stmt, "activityMode")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpImportedAtMillis: Long
          _tmpImportedAtMillis = _stmt.getLong(_columnIndexOfImportedAtMillis)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpPointCount: Int?
          if (_stmt.isNull(_columnIndexOfPointCount)) {
            _tmpPointCount = null
          } else {
            _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          }
          val _tmpSegmentCount: Int?
          if (_stmt.isNull(_columnIndexOfSegmentCount)) {
            _tmpSegmentCount = null
          } else {
            _tmpSegmentCount = _stmt.getLong(_columnIndexOfSegmentCount).toInt()
          }
          val _tmpTotalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceMeters)) {
            _tmpTotalDistanceMeters = null
          } else {
            _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          }
          val _tmpProblem: String?
          if (_stmt.isNull(_columnIndexOfProblem)) {
            _tmpProblem = null
          } else {
            _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          }
          val _tmpActivityMode: String?
          if (_stmt.isNull(_columnIndexOfActivityMode)) {
            _tmpActivityMode = null
          } else {
            _tmpActivityMode = _stmt.getText(_columnIndexOfActivityMode)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          _result = TrackEntity(_tmpId,_tmpFileName,_tmpDisplayName,_tmpTrackName,_tmpImportedAtMillis,_tmpSizeBytes,_tmpPointCount,_tmpSegmentCount,_tmpTotalDistanceMeters,_tmpProblem,_tmpActivityMode,_tmpCustomName,_tmpIsFavorite)
        } else {
          // No matching track: see the null cases described on the method.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of settings row 0. It returns null until createSettings has stored that row.
   */
  public override suspend fun settings(): CatalogSettings? {
    val _sql: String = "SELECT * FROM catalog_settings WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSelectedTrackId: Int = getColumnIndexOrThrow(_stmt, "selectedTrackId")
        val _columnIndexOfLegacyMigrationCompleted: Int = getColumnIndexOrThrow(_stmt, "legacyMigrationCompleted")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: CatalogSettings?
        if (_stmt.step()) {
          val _tmpId: Int
          // Narrowed back to Int from the 64-bit column value.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSelectedTrackId: String?
          if (_stmt.isNull(_columnIndexOfSelectedTrackId)) {
            _tmpSelectedTrackId = null
          } else {
            _tmpSelectedTrackId = _stmt.getText(_columnIndexOfSelectedTrackId)
          }
          val _tmpLegacyMigrationCompleted: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as true, matching the 1 that completeLegacyMigration
          // writes.
          _tmp = _stmt.getLong(_columnIndexOfLegacyMigrationCompleted).toInt()
          _tmpLegacyMigrationCompleted = _tmp != 0
          val _tmpSortOrder: String
          // Read as non-null text, since sortOrder is always bound as text on insert and in
          // setSortOrder.
          _tmpSortOrder = _stmt.getText(_columnIndexOfSortOrder)
          _result = CatalogSettings(_tmpId,_tmpSelectedTrackId,_tmpLegacyMigrationCompleted,_tmpSortOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as settings, but as a Flow that watches only catalog_settings. It emits null
   * while the row is absent and emits again after each write to that table. Track changes do not
   * trigger it.
   */
  public override fun observeSettings(): Flow<CatalogSettings?> {
    val _sql: String = "SELECT * FROM catalog_settings WHERE id = 0"
    return createFlow(__db, false, arrayOf("catalog_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSelectedTrackId: Int = getColumnIndexOrThrow(_stmt, "selectedTrackId")
        val _columnIndexOfLegacyMigrationCompleted: Int = getColumnIndexOrThrow(_stmt, "legacyMigrationCompleted")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: CatalogSettings?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSelectedTrackId: String?
          if (_stmt.isNull(_columnIndexOfSelectedTrackId)) {
            _tmpSelectedTrackId = null
          } else {
            _tmpSelectedTrackId = _stmt.getText(_columnIndexOfSelectedTrackId)
          }
          val _tmpLegacyMigrationCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLegacyMigrationCompleted).toInt()
          _tmpLegacyMigrationCompleted = _tmp != 0
          val _tmpSortOrder: String
          _tmpSortOrder = _stmt.getText(_columnIndexOfSortOrder)
          _result = CatalogSettings(_tmpId,_tmpSelectedTrackId,_tmpLegacyMigrationCompleted,_tmpSortOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one track by exact id on a read-only connection and returns null when none matches.
   */
  public override suspend fun find(id: String): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are numbered from 1, and this query has only one.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfImportedAtMillis: Int = getColumnIndexOrThrow(_stmt, "importedAtMillis")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfSegmentCount: Int = getColumnIndexOrThrow(_stmt, "segmentCount")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfActivityMode: Int = getColumnIndexOrThrow(_stmt, "activityMode")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpImportedAtMillis: Long
          _tmpImportedAtMillis = _stmt.getLong(_columnIndexOfImportedAtMillis)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpPointCount: Int?
          if (_stmt.isNull(_columnIndexOfPointCount)) {
            _tmpPointCount = null
          } else {
            _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          }
          val _tmpSegmentCount: Int?
          if (_stmt.isNull(_columnIndexOfSegmentCount)) {
            _tmpSegmentCount = null
          } else {
            _tmpSegmentCount = _stmt.getLong(_columnIndexOfSegmentCount).toInt()
          }
          val _tmpTotalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceMeters)) {
            _tmpTotalDistanceMeters = null
          } else {
            _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          }
          val _tmpProblem: String?
          if (_stmt.isNull(_columnIndexOfProblem)) {
            _tmpProblem = null
          } else {
            _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          }
          val _tmpActivityMode: String?
          if (_stmt.isNull(_columnIndexOfActivityMode)) {
            _tmpActivityMode = null
          } else {
            _tmpActivityMode = _stmt.getText(_columnIndexOfActivityMode)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          _result = TrackEntity(_tmpId,_tmpFileName,_tmpDisplayName,_tmpTrackName,_tmpImportedAtMillis,_tmpSizeBytes,_tmpPointCount,_tmpSegmentCount,_tmpTotalDistanceMeters,_tmpProblem,_tmpActivityMode,_tmpCustomName,_tmpIsFavorite)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a track by exact fileName. The query has no ORDER BY, so if several rows share a
   * fileName, only the first one SQLite returns is mapped.
   */
  public override suspend fun findByFileName(fileName: String): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE fileName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, fileName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfImportedAtMillis: Int = getColumnIndexOrThrow(_stmt, "importedAtMillis")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfSegmentCount: Int = getColumnIndexOrThrow(_stmt, "segmentCount")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfProblem: Int = getColumnIndexOrThrow(_stmt, "problem")
        val _columnIndexOfActivityMode: Int = getColumnIndexOrThrow(_stmt, "activityMode")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpImportedAtMillis: Long
          _tmpImportedAtMillis = _stmt.getLong(_columnIndexOfImportedAtMillis)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpPointCount: Int?
          if (_stmt.isNull(_columnIndexOfPointCount)) {
            _tmpPointCount = null
          } else {
            _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          }
          val _tmpSegmentCount: Int?
          if (_stmt.isNull(_columnIndexOfSegmentCount)) {
            _tmpSegmentCount = null
          } else {
            _tmpSegmentCount = _stmt.getLong(_columnIndexOfSegmentCount).toInt()
          }
          val _tmpTotalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceMeters)) {
            _tmpTotalDistanceMeters = null
          } else {
            _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          }
          val _tmpProblem: String?
          if (_stmt.isNull(_columnIndexOfProblem)) {
            _tmpProblem = null
          } else {
            _tmpProblem = _stmt.getText(_columnIndexOfProblem)
          }
          val _tmpActivityMode: String?
          if (_stmt.isNull(_columnIndexOfActivityMode)) {
            _tmpActivityMode = null
          } else {
            _tmpActivityMode = _stmt.getText(_columnIndexOfActivityMode)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          val _tmpIsFavorite: Boolean
          _tmpIsFavorite = _tmp != 0
          _result = TrackEntity(_tmpId,_tmpFileName,_tmpDisplayName,_tmpTrackName,_tmpImportedAtMillis,_tmpSizeBytes,_tmpPointCount,_tmpSegmentCount,_tmpTotalDistanceMeters,_tmpProblem,_tmpActivityMode,_tmpCustomName,_tmpIsFavorite)
        } else {
          // No row has this fileName.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores id as the current selection, or clears it when id is null by binding SQL NULL. The id
   * is not checked against tracks, and without settings row 0 the UPDATE matches nothing and
   * returns without error.
   */
  public override suspend fun select(id: String?) {
    val _sql: String = "UPDATE catalog_settings SET selectedTrackId = ? WHERE id = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (id == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, id)
        }
        // step runs the UPDATE. Its result and the changed-row count are not used, so the caller
        // cannot tell whether row 0 existed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the given text into settings row 0 unchanged, with no check of its value here. It is a
   * no-op when the row is missing.
   */
  public override suspend fun setSortOrder(order: String) {
    val _sql: String = "UPDATE catalog_settings SET sortOrder = ? WHERE id = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, order)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the favorite flag and returns how many rows changed. For example, it returns 1
   * for an existing id and 0 for an unknown one.
   */
  public override suspend fun setFavorite(id: String, favorite: Boolean): Int {
    val _sql: String = "UPDATE tracks SET isFavorite = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The Boolean is converted to 1 or 0 before binding, matching the insert adapter's encoding.
      val _tmp: Int = if (favorite) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // The second placeholder is the WHERE id.
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Reads the connection's changed-row count for the UPDATE just stepped. It must come after
        // step and on the same connection for the count to belong to this statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores name as the track's customName and returns the number of changed rows: 0 when no track
   * has this id. Because name is non-null and bound as text, this method cannot set customName
   * back to NULL.
   */
  public override suspend fun rename(id: String, name: String): Int {
    val _sql: String = "UPDATE tracks SET customName = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the legacy flag on settings row 0 to 1. Repeated calls leave it at 1, and without the row
   * nothing changes.
   */
  public override suspend fun completeLegacyMigration() {
    val _sql: String = "UPDATE catalog_settings SET legacyMigrationCompleted = 1 WHERE id = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the track with this id. No row matching is not an error. selectedTrackId is not
   * touched, so if the deleted track was selected, selected returns null and observeTracks marks
   * no row as selected until select is called again.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM tracks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion exposes the converter classes this DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every field maps directly to TEXT, INTEGER or REAL columns and
     * needs no TypeConverter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
