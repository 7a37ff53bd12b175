/*
 * Implements RecordingDao on a RoomDatabase with hand-written SQL. Three insert adapters write
 * recordings, their points and the counter row with INSERT OR REPLACE, and the query methods read
 * those tables back. Each write runs through performSuspending as a writable call inside a
 * transaction, and each read runs as a read-only call; both suspend the caller. Every query
 * prepares a statement, binds its parameters by 1-based position, steps through the rows and
 * closes the statement in finally. Booleans are stored as 1/0 integers and nullable fields as SQL
 * NULL, so reads convert them back with isNull checks and != 0.
 */
package com.galvitra.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
internal class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  /**
   * Every method passes this database to performSuspending. The adapters hold no connection of
   * their own and receive one on each call.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>

  private val __insertAdapterOfRecordingPointEntity: EntityInsertAdapter<RecordingPointEntity>

  private val __insertAdapterOfRecordingCounter: EntityInsertAdapter<RecordingCounter>
  init {
    this.__db = __db
    // The parameter positions in bind must match the column order in the query string. Moving a
    // column in one without the other writes values into the wrong columns.
    this.__insertAdapterOfRecordingEntity = object : EntityInsertAdapter<RecordingEntity>() {
      // REPLACE overwrites a recording with the same id instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`id`,`startedAtMillis`,`sourceTrackId`,`title`,`pending`,`endedAtMillis`,`trackName`,`activityMode`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startedAtMillis)
        val _tmpSourceTrackId: String? = entity.sourceTrackId
        if (_tmpSourceTrackId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSourceTrackId)
        }
        statement.bindText(4, entity.title)
        // pending is stored as 1 or 0, and current() reads any non-zero value back as true.
        val _tmp: Int = if (entity.pending) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpEndedAtMillis: Long? = entity.endedAtMillis
        if (_tmpEndedAtMillis == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndedAtMillis)
        }
        val _tmpTrackName: String? = entity.trackName
        if (_tmpTrackName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTrackName)
        }
        val _tmpActivityMode: String? = entity.activityMode
        if (_tmpActivityMode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpActivityMode)
        }
      }
    }
    // On a uniqueness conflict the stored point is replaced instead of the insert failing.
    this.__insertAdapterOfRecordingPointEntity = object : EntityInsertAdapter<RecordingPointEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recording_points` (`recordingId`,`sequence`,`segment`,`latitude`,`longitude`,`elevation`,`timestampMillis`,`elapsedMillis`,`accuracyMeters`,`speedMetersPerSecond`,`isTrackPoint`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingPointEntity) {
        statement.bindText(1, entity.recordingId)
        // sequence and segment are Int on the entity and are widened to Long for binding; points()
        // narrows them back with toInt.
        statement.bindLong(2, entity.sequence.toLong())
        statement.bindLong(3, entity.segment.toLong())
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        val _tmpElevation: Double? = entity.elevation
        if (_tmpElevation == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpElevation)
        }
        statement.bindLong(7, entity.timestampMillis)
        statement.bindLong(8, entity.elapsedMillis)
        // Float columns are stored as REAL, widened to Double.
        statement.bindDouble(9, entity.accuracyMeters.toDouble())
        val _tmpSpeedMetersPerSecond: Float? = entity.speedMetersPerSecond
        if (_tmpSpeedMetersPerSecond == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpSpeedMetersPerSecond.toDouble())
        }
        val _tmp: Int = if (entity.isTrackPoint) 1 else 0
        statement.bindLong(11, _tmp.toLong())
      }
    }
    this.__insertAdapterOfRecordingCounter = object : EntityInsertAdapter<RecordingCounter>() {
      // The single counter row is replaced on every write.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recording_counter` (`id`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingCounter) {
        // id is bound as a Long. counter() reads only the row whose id is 0, so a row written with
        // any other id is never returned by it.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.value)
      }
    }
  }

  /**
   * Runs with isReadOnly false inside a transaction. An exception thrown by the adapter propagates
   * to the caller.
   */
  public override suspend fun insert(session: RecordingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingEntity.insert(_connection, session)
  }

  public override suspend fun insert(point: RecordingPointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingPointEntity.insert(_connection, point)
  }

  /**
   * Shares its name with the reading counter(); this overload takes a row and writes it.
   */
  public override suspend fun counter(counter: RecordingCounter): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingCounter.insert(_connection, counter)
  }

  /**
   * Reads at most one row; an empty table gives null.
   */
  public override suspend fun current(): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally even when a column lookup or read throws.
      try {
        // Column indices are looked up by name once, before stepping. getColumnIndexOrThrow fails
        // if the table lacks a column, so a schema mismatch surfaces here rather than as a wrong
        // value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "sourceTrackId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfEndedAtMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtMillis")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfActivityMode: Int = getColumnIndexOrThrow(_stmt, "activityMode")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpSourceTrackId: String?
          if (_stmt.isNull(_columnIndexOfSourceTrackId)) {
            _tmpSourceTrackId = null
          } else {
            _tmpSourceTrackId = _stmt.getText(_columnIndexOfSourceTrackId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPending: Boolean
          val _tmp: Int
          // Any non-zero integer counts as true, so both 1 and 2 give pending = true.
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpEndedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtMillis)) {
            _tmpEndedAtMillis = null
          } else {
            _tmpEndedAtMillis = _stmt.getLong(_columnIndexOfEndedAtMillis)
          }
          val _tmpTrackName: String?
          if (_stmt.isNull(_columnIndexOfTrackName)) {
            _tmpTrackName = null
          } else {
            _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          }
          val _tmpActivityMode: String?
          if (_stmt.isNull(_columnIndexOfActivityMode)) {
            _tmpActivityMode = null
          } else {
            _tmpActivityMode = _stmt.getText(_columnIndexOfActivityMode)
          }
          _result = RecordingEntity(_tmpId,_tmpStartedAtMillis,_tmpSourceTrackId,_tmpTitle,_tmpPending,_tmpEndedAtMillis,_tmpTrackName,_tmpActivityMode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finish(id: String, endedAtMillis: Long) {
    // Sets pending to 1 and stores the end time on the matching recording only.
    val _sql: String = "UPDATE recordings SET pending = 1, endedAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameters bind in the order of the ? marks. For example, finish("a", 5000) binds 5000
        // to position 1 (endedAtMillis) and "a" to position 2 (id).
        _stmt.bindLong(_argIndex, endedAtMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // A single step runs the update. An id that matches no row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun points(id: String): List<RecordingPointEntity> {
    // Returns only the given recording's points, in ascending sequence order, so callers need not
    // sort them.
    val _sql: String = "SELECT * FROM recording_points WHERE recordingId = ? ORDER BY sequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevation: Int = getColumnIndexOrThrow(_stmt, "elevation")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "elapsedMillis")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "speedMetersPerSecond")
        val _columnIndexOfIsTrackPoint: Int = getColumnIndexOrThrow(_stmt, "isTrackPoint")
        // Stays empty when the recording has no points or does not exist.
        val _result: MutableList<RecordingPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingPointEntity
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpSequence: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range comes back
          // changed.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevation: Double?
          if (_stmt.isNull(_columnIndexOfElevation)) {
            _tmpElevation = null
          } else {
            _tmpElevation = _stmt.getDouble(_columnIndexOfElevation)
          }
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpElapsedMillis: Long
          _tmpElapsedMillis = _stmt.getLong(_columnIndexOfElapsedMillis)
          val _tmpAccuracyMeters: Float
          // REAL is read as a Double and narrowed to a Float. A value that was written from a
          // Float comes back unchanged, while a wider value stored in that column loses precision.
          _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          val _tmpSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfSpeedMetersPerSecond)) {
            _tmpSpeedMetersPerSecond = null
          } else {
            _tmpSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetersPerSecond).toFloat()
          }
          val _tmpIsTrackPoint: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTrackPoint).toInt()
          _tmpIsTrackPoint = _tmp != 0
          _item = RecordingPointEntity(_tmpRecordingId,_tmpSequence,_tmpSegment,_tmpLatitude,_tmpLongitude,_tmpElevation,_tmpTimestampMillis,_tmpElapsedMillis,_tmpAccuracyMeters,_tmpSpeedMetersPerSecond,_tmpIsTrackPoint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The points go with the recording through ON DELETE CASCADE.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM recordings WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // Deleting an id that does not exist changes no row and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null while the counter row does not exist.
   */
  public override suspend fun counter(): Long? {
    // Only the row with id 0 is read, matching the id the counter adapter is expected to write.
    val _sql: String = "SELECT value FROM recording_counter WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          // Index 0 is the only selected column, value. A NULL stored there also gives null, the
          // same result as a missing row.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because none of these queries needs a type converter: every column
     * maps to a primitive or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
