package com.galvitra.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordingDao {
    /**
     * Returns the recording still running or finished and pending save or discard, null when
     * there is none. If several rows exist, any one of them may be returned.
     */
    @Query("SELECT * FROM recordings LIMIT 1")
    suspend fun current(): RecordingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: RecordingEntity)

    @Query("UPDATE recordings SET pending = 1, endedAtMillis = :endedAtMillis WHERE id = :id")
    suspend fun finish(id: String, endedAtMillis: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: RecordingPointEntity)

    @Query("SELECT * FROM recording_points WHERE recordingId = :id ORDER BY sequence ASC")
    suspend fun points(id: String): List<RecordingPointEntity>

    /**
     * Points go too, through ON DELETE CASCADE, while foreign keys are on.
     */
    @Query("DELETE FROM recordings WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Returns null until the counter row is first written.
     */
    @Query("SELECT value FROM recording_counter WHERE id = 0")
    suspend fun counter(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun counter(counter: RecordingCounter)
}
