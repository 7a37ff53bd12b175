/*
 * Stores an in-progress recording and its points through the Room DAO, running every call on the
 * IO dispatcher so SQLite failures surface as IOException. start creates a recording only when no
 * current one exists; append then adds points to it, and finish or discard ends it.
 */
package com.galvitra.data.navigation

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import com.galvitra.data.database.NavigatorDatabase
import com.galvitra.data.database.RecordingDao
import com.galvitra.data.database.RecordingEntity
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.normalizedRecordingName
import com.galvitra.domain.model.recordingNameError
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingRepository(private val database: NavigatorDatabase) {
    private val dao: RecordingDao = database.recordings()

    // Runs the block on the IO dispatcher and reports SQLite failures as IOException.
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (error: SQLiteException) {
            throw IOException("Impossibile salvare i punti del giro. I dati già raccolti sono conservati.", error)
        }
    }

    suspend fun current(): RecordingEntity? = io { dao.current() }
    suspend fun points(id: String): List<RecordingPointEntity> = io { dao.points(id) }
    suspend fun start(
        trackId: String?,
        title: String,
        now: Long,
        trackName: String? = null,
        mode: ActivityMode = ActivityMode.forTrack(trackId),
    ): RecordingEntity {
        return io {
            // The name is checked before the transaction opens, so an invalid name fails without
            // reading or writing the database.
            if (recordingNameError(trackName) != null) throw IOException("Nome della traccia non valido.")
            database.withTransaction {
                // The check for an existing recording and the insert share one transaction, so a
                // recording is inserted only when none was current at the check.
                if (dao.current() != null) throw IOException("Salva o scarta la registrazione precedente prima di iniziare.")
                // The new entity gets a random UUID id and is returned after also inserts it.
                RecordingEntity(
                    id = UUID.randomUUID().toString(),
                    startedAtMillis = now,
                    sourceTrackId = trackId,
                    title = title,
                    trackName = normalizedRecordingName(trackName),
                    activityMode = mode.name,
                ).also { dao.insert(it) }
            }
        }
    }
    suspend fun append(point: RecordingPointEntity): Unit = io { dao.insert(point) }
    suspend fun finish(id: String, endedAtMillis: Long): Unit = io { dao.finish(id, endedAtMillis) }
    suspend fun discard(id: String): Unit = io { dao.delete(id) }
}
