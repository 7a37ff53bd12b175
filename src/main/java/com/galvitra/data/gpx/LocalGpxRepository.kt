/*
 * Keeps a local archive of GPX tracks, with the files in a private directory and their metadata,
 * the selected track and the sort order stored through the Room DAO. Every public suspending
 * method goes through access, which switches to the IO dispatcher, holds one mutex, runs a
 * one-time initialize step and rethrows SQLiteException as IOException. Imports and recordings are
 * written to a .part file, parsed to validate them, renamed to their final name and only then
 * inserted in a transaction. A BooleanRef set after the commit tells each finally block whether
 * the files must be removed again. A track pinned for navigation blocks switching to another
 * track, and renaming or deleting it, until it is released.
 */
package com.galvitra.data.gpx

import android.content.Context
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.room.withTransaction
import com.galvitra.data.database.CatalogSettings
import com.galvitra.data.database.NavigatorDatabase
import com.galvitra.data.database.RecordingCounter
import com.galvitra.data.database.RecordingDao
import com.galvitra.data.database.TrackEntity
import com.galvitra.data.database.TrackWithSelection
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.GpxCatalog
import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.domain.model.normalizedRecordingName
import com.galvitra.domain.model.trackNameError
import com.galvitra.navigation.TrackProgressCalculator
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * directory holds every track file, and each name used inside it first passes checkedFile.
 */
class LocalGpxRepository(
    context: Context,
    private val database: NavigatorDatabase,
    private val directory: File = File(context.filesDir, "gpx"),
) {
    private val appContext = context.applicationContext
    /**
     * Read only by migrateLegacyTrack, which takes the "file" and "name" keys.
     */
    private val preferences = appContext.getSharedPreferences("imported_gpx", Context.MODE_PRIVATE)
    private val dao = database.tracks()
    /**
     * A single lock shared by every access call, so archive reads and writes never interleave.
     */
    private val mutations = Mutex()
    /**
     * Holds the id pinned by pinNavigationTrack; releaseNavigationTrack clears it with
     * compareAndSet without taking the mutex.
     */
    private val navigationTrackId = AtomicReference<String?>(null)
    /**
     * Read and written only under the mutex; it becomes true only after initialize finishes
     * without throwing, so a failed run is retried on the next call.
     */
    private var initialized = false

    /**
     * The empty access call forces migration and file cleanup before the first emission; the
     * combined DAO flows then run outside the mutex and emit a new catalog whenever either tracks
     * or settings change.
     */
    fun observeCatalog(): Flow<GpxCatalog> = flow {
        access { }
        emitAll(combine(dao.observeTracks(), dao.observeSettings()) { tracks, settings ->
            combineCatalog(tracks, settings)
        })
    }.catch { error -> error.mapCatalogError() }.flowOn(Dispatchers.IO)

    /**
     * Activity modes are stored as enum names, and a name matching no entry becomes null instead
     * of throwing; the selected id comes from the first row flagged isSelected.
     */
    private fun combineCatalog(rows: List<TrackWithSelection>, settings: CatalogSettings?): GpxCatalog {
        val tracks = rows.map { row ->
            with(row.track) {
                SavedTrack(
                    id, displayName, trackName, importedAtMillis, sizeBytes,
                    pointCount, segmentCount, totalDistanceMeters, problem,
                    ActivityMode.entries.firstOrNull { it.name == activityMode }, customName, isFavorite
                )
            }
        }
        return GpxCatalog(tracks, rows.firstOrNull { it.isSelected }?.track?.id, TrackSortOrder.restored(settings?.sortOrder))
    }

    /**
     * Returns Nothing because both branches throw, so the flow still ends with an error; only
     * SQLite failures are rewrapped, keeping the original as cause.
     */
    private fun Throwable.mapCatalogError(): Nothing {
        when (this) {
            is SQLiteException -> throw IOException("Archivio GPX non disponibile.", this)
            else -> throw this
        }
    }

    /**
     * Returns null when nothing is selected; the size comes from the file on disk, not from the
     * catalog row.
     */
    suspend fun loadSelected(): ImportedGpx? = access {
        val entity = dao.selected() ?: return@access null
        val file = checkedFile(entity.fileName)
        if (!file.isFile) throw FileNotFoundException("La traccia selezionata non è disponibile. Importa di nuovo il GPX.")
        ImportedGpx(file, entity.displayName, file.length(), entity.id)
    }

    /**
     * Pinning the id that is already pinned is allowed; a track with a recorded problem or a
     * missing file is rejected before it is selected and pinned.
     */
    suspend fun pinNavigationTrack(id: String): ImportedGpx = access {
        if (navigationTrackId.get() != null && navigationTrackId.get() != id) {
            throw IOException("Termina la navigazione prima di cambiare traccia.")
        }
        val entity = dao.find(id) ?: throw IOException("La traccia non è più presente nell'archivio.")
        entity.problem?.let { throw IOException(it) }
        val file = checkedFile(entity.fileName)
        if (!file.isFile) throw IOException("File GPX mancante. Importa di nuovo la traccia.")
        dao.select(id)
        navigationTrackId.set(id)
        ImportedGpx(file, entity.displayName, file.length(), id)
    }

    /**
     * The pin is cleared only when it still holds this id, so a late release from an earlier
     * session cannot unpin a newer one.
     */
    fun releaseNavigationTrack(id: String) {
        navigationTrackId.compareAndSet(id, null)
    }

    suspend fun loadTrack(imported: ImportedGpx): Track = access {
        if (imported.id != null) {
            val entity = dao.find(imported.id) ?: throw IOException("La traccia non è più presente nell'archivio.")
            if (checkedFile(entity.fileName) != imported.file && imported.file.name != entity.fileName) {
                throw FileNotFoundException("File GPX non corrispondente alla selezione archiviata.")
            }
        }
        // Raise the default limits to the sizes recorded for this file in the catalog.
        val entry = imported.id?.let { dao.find(it) }?.takeIf {
            it.problem == null && checkedFile(it.fileName).canonicalFile == imported.file.canonicalFile
        }
        val defaults = GpxLimits()
        // Each limit is the larger of the default and the stored figure, with null counts taken as
        // 0. For example, a stored pointCount above the default maxPoints becomes the new
        // maxPoints, while a null count keeps the default.
        val limits = entry?.let { defaults.copy(
            max(defaults.maxBytes, it.sizeBytes), max(defaults.maxPoints, it.pointCount ?: 0),
            max(defaults.maxSegments, it.segmentCount ?: 0)) } ?: defaults
        // Captured so the parser's non-suspending callback can still check for cancellation.
        val context = currentCoroutineContext()
        FileInputStream(imported.file).use { input ->
            GpxParser(limits).parse(input) { context.ensureActive() }
        }.let { parsed -> entry?.customName?.let(parsed::copy) ?: parsed }
    }

    /**
     * The export name is the custom name plus ".gpx" when one is set, otherwise the original
     * display name.
     */
    suspend fun loadForExport(id: String): ImportedGpx = access {
        val entity = dao.find(id) ?: throw IOException("La traccia non è più presente nell'archivio.")
        val file = checkedFile(entity.fileName)
        if (!file.isFile) throw FileNotFoundException("File GPX mancante. Importa di nuovo la traccia.")
        ImportedGpx(file, entity.customName?.let { "$it.gpx" } ?: entity.displayName, file.length(), entity.id)
    }

    suspend fun setFavorite(id: String, favorite: Boolean) = access {
        // Zero updated rows means the id is no longer in the archive.
        if (dao.setFavorite(id, favorite) == 0) throw IOException("La traccia non è più presente nell'archivio.")
    }

    suspend fun setSortOrder(order: TrackSortOrder): Unit = access {
        dao.setSortOrder(order.name)
    }

    suspend fun rename(id: String, name: String) = access {
        if (navigationTrackId.get() == id) throw IOException("Termina la navigazione prima di rinominare questa traccia.")
        if (trackNameError(name) != null) throw IOException("Inserisci un nome valido da 1 a 80 caratteri.")
        // The non-null assertion relies on normalizedRecordingName returning a value for every
        // name that trackNameError accepts.
        val normalized = normalizedRecordingName(name)!!
        if (dao.rename(id, normalized) == 0) throw IOException("La traccia non è più presente nell'archivio.")
    }

    /**
     * "wt" opens the destination for writing with truncation; the copy runs in 64 KiB chunks and
     * checks cancellation before each read.
     */
    suspend fun export(id: String, uri: Uri) = access {
        val entity = dao.find(id) ?: throw IOException("La traccia non è più presente nell'archivio.")
        checkedFile(entity.fileName).inputStream().use { input ->
            appContext.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            } ?: throw IOException("Destinazione non disponibile.")
        }
    }

    /**
     * Runs the same checks as pinNavigationTrack but selects without pinning.
     */
    suspend fun select(id: String) = access {
        if (navigationTrackId.get() != null && navigationTrackId.get() != id) {
            throw IOException("Termina la navigazione prima di cambiare traccia.")
        }
        val entity = dao.find(id) ?: throw IOException("La traccia non è più presente nell'archivio.")
        entity.problem?.let { throw IOException(it) }
        if (!checkedFile(entity.fileName).isFile) throw FileNotFoundException("File GPX mancante. Importa di nuovo la traccia.")
        dao.select(id)
    }

    suspend fun import(uri: Uri): LoadedGpx = access {
        // The name comes from the provider's DISPLAY_NAME column, falling back to the last path
        // segment; the .gpx check below is made on this name.
        val displayName = appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment?.substringAfterLast('/') ?: throw IOException("Impossibile leggere il nome del file selezionato.")
        if (!displayName.endsWith(".gpx", ignoreCase = true)) throw IOException("Seleziona un file con estensione .gpx.")
        ensureDirectory()
        val id = UUID.randomUUID().toString()
        val target = checkedFile("$id.gpx")
        val temporary = File(directory, "${target.name}.part")
        // Set only after the insert transaction commits, so every earlier failure leaves it false
        // and the finally block deletes both files.
        val registered = Ref.BooleanRef()
        val context = coroutineContext
        try {
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                temporary.outputStream().use { output ->
                    copyLimitedGpx(input, output, GpxLimits()) { context.ensureActive() }
                }
            } ?: throw FileNotFoundException("Il file GPX selezionato non è leggibile.")
            if (temporary.length() == 0L) throw IOException("Il file GPX selezionato è vuoto.")
            // Parsing the copy validates it before anything is renamed or recorded; any parse
            // error propagates and the finally block cleans up.
            val track = FileInputStream(temporary).use { GpxParser().parse(it) { context.ensureActive() } }
            val entity = metadata(id, target.name, displayName, temporary.length(), System.currentTimeMillis(), track)
            // This is the last cancellation point. Once the file has its final name,
            // NonCancellable keeps the insert from being abandoned while the file sits on disk
            // without a row.
            coroutineContext.ensureActive()
            if (!temporary.renameTo(target)) throw IOException("Impossibile completare il salvataggio del GPX.")
            withContext(NonCancellable) {
                importTrack(id, entity, registered)
            }
            LoadedGpx(ImportedGpx(target, displayName, target.length(), id), track)
        } finally {
            // Files not yet recorded in the archive are removed again
            if (!registered.element) listOf(temporary, target).forEach { file ->
                if (file.exists() && !file.delete()) {
                    Log.w("LocalGpxRepository", "Impossibile rimuovere una copia GPX incompleta.")
                }
            }
        }
    }

    /**
     * The insert and the automatic selection share one transaction, and selection is skipped while
     * a track is pinned, so an import never switches the track during navigation.
     */
    private suspend fun importTrack(id: String, entry: TrackEntity, registered: Ref.BooleanRef) {
        database.withTransaction {
            dao.insert(entry)
            if (navigationTrackId.get() == null) dao.select(id)
        }
        registered.element = true
    }

    /**
     * An unknown id is a silent no-op. The file is first renamed to .trash so that a failed
     * database delete can move it back.
     */
    suspend fun delete(id: String) = access {
        if (navigationTrackId.get() == id) throw IOException("Termina la navigazione prima di eliminare questa traccia.")
        val entity = dao.find(id) ?: return@access
        val file = checkedFile(entity.fileName)
        val trash = File(directory, "${file.name}.trash")
        if (file.exists() && !file.renameTo(trash)) throw IOException("Impossibile eliminare il file GPX.")
        val registered = Ref.BooleanRef()
        try {
            withContext(NonCancellable) {
                deleteTrack(id, registered)
            }
        } catch (error: Exception) {
            // The file is restored only when the row was not removed; if even that rename fails,
            // the remaining .trash file is handled by initialize on a later start.
            if (!registered.element && trash.exists() && !trash.renameTo(file)) {
                error.addSuppressed(IOException("Il file GPX sarà ripristinato al prossimo avvio."))
            }
            throw error
        } finally {
            // The row is already gone here, so a leftover .trash file has no matching track, and
            // initialize deletes it later.
            if (registered.element && trash.exists() && !trash.delete()) {
                throw IOException("Traccia rimossa dall'elenco; pulizia del file da riprovare al prossimo avvio.")
            }
        }
    }

    private suspend fun deleteTrack(id: String, removed: Ref.BooleanRef) {
        database.withTransaction { dao.delete(id) }
        removed.element = true
    }

    /**
     * Only the current session, with a matching id and still pending, can be saved. Its counter is
     * incremented here but written only inside the transaction; for example, a stored counter of 4
     * yields a default name ending in "_005".
     */
    suspend fun saveRecording(recordingId: String): ImportedGpx = access {
        val recordings = database.recordings()
        val session = recordings.current()?.takeIf { it.id == recordingId && it.pending }
            ?: throw IOException("Registrazione non disponibile per il salvataggio.")
        val points = recordings.points(recordingId)
        if (points.isEmpty()) throw IOException("Nessuna posizione GPS registrata. Puoi scartare questo giro.")
        val counter = (recordings.counter() ?: 0L) + 1L
        val date = Instant.ofEpochMilli(session.startedAtMillis)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        val name = session.trackName ?: "Giro_${date}_${"%03d".format(Locale.ROOT, counter)}"
        // The file is named after the recording id, and any file already at that path is deleted
        // before the rename below.
        val target = checkedFile("$recordingId.gpx")
        val temporary = File(directory, "${target.name}.part")
        val registered = Ref.BooleanRef()
        try {
            temporary.outputStream().use { GpxWriter.write(it, name, points, session.startedAtMillis, session.endedAtMillis) }
            // Limits are widened so that the recording itself always passes validation
            val parserLimits = GpxLimits().copy(
                maxBytes = maxOf(GpxLimits().maxBytes, temporary.length()),
                maxPoints = maxOf(GpxLimits().maxPoints, points.size),
                maxSegments = maxOf(GpxLimits().maxSegments, points.size),
            )
            val track = temporary.inputStream().use { GpxParser(parserLimits).parse(it) }
            val entity = metadata(recordingId, target.name, "$name.gpx", temporary.length(), System.currentTimeMillis(), track)
                .copy(activityMode = session.activityMode)
            coroutineContext.ensureActive()
            if (target.exists() && !target.delete()) throw IOException("Impossibile ripristinare il salvataggio del giro.")
            if (!temporary.renameTo(target)) throw IOException("Impossibile completare il salvataggio del giro.")
            withContext(NonCancellable) {
                saveRecordingTransaction(registered, entity, entity.id, recordings, counter, recordingId)
            }
            ImportedGpx(target, entity.displayName, target.length(), recordingId)
        } finally {
            if (!registered.element) listOf(temporary, target).forEach { file ->
                if (file.exists() && !file.delete()) Log.w("LocalGpxRepository", "Copia del giro incompleta da pulire.")
            }
        }
    }

    /**
     * The insert, optional selection, counter update and recording deletion commit together, so
     * the counter advances only when the track is actually archived.
     */
    private suspend fun saveRecordingTransaction(
        registered: Ref.BooleanRef,
        entry: TrackEntity,
        id: String,
        recordings: RecordingDao,
        next: Long,
        recordingId: String
    ) {
        database.withTransaction {
            dao.insert(entry)
            if (navigationTrackId.get() == null) {
                dao.select(id)
            }
            recordings.counter(RecordingCounter(value = next))
            recordings.delete(recordingId)
        }
        registered.element = true
    }

    // Serializes archive changes on the IO dispatcher and reports database failures as IOException
    private suspend fun <T> access(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        mutations.withLock {
            try {
                // Runs under the lock, so only one caller performs the initialization.
                initialize()
                block()
            } catch (error: SQLiteException) {
                throw IOException("Impossibile aggiornare l'archivio GPX.", error)
            }
        }
    }

    private suspend fun initialize() {
        if (initialized) return
        ensureDirectory()
        if (dao.settings()?.legacyMigrationCompleted != true) migrateLegacyTrack()
        // Trashed files are restored if their track is still archived, otherwise removed
        directory.listFiles { file -> file.name.endsWith(".gpx.trash") }.orEmpty().forEach { trash ->
            val file = checkedFile(trash.name.removeSuffix(".trash"))
            val active = dao.findByFileName(file.name)
            when {
                active == null || file.exists() -> if (!trash.delete()) throw IOException("Impossibile completare la pulizia di una traccia eliminata.")
                !trash.renameTo(file) -> throw IOException("Impossibile ripristinare una traccia GPX.")
            }
        }
        // Every .part write happens inside access after initialize, so any .part file found here
        // is left over from an interrupted run.
        directory.listFiles { file -> file.name.endsWith(".gpx.part") }.orEmpty().forEach { temporary ->
            if (!temporary.delete()) throw IOException("Impossibile rimuovere una copia GPX incompleta.")
        }
        initialized = true
    }

    private suspend fun migrateLegacyTrack() {
        val rawName = preferences.getString("file", null)
        val migrated = rawName?.let { checkedFile(it) }?.let { file ->
            val name = preferences.getString("name", "Traccia GPX") ?: "Traccia GPX"
            // The id is derived from the file name, so repeated migration attempts of the same
            // file produce the same id.
            val id = UUID.nameUUIDFromBytes(file.name.toByteArray(Charsets.UTF_8)).toString()
            try {
                val track = file.inputStream().use { GpxParser().parse(it) }
                metadata(id, file.name, name, file.length(), file.lastModified(), track)
            } catch (error: IOException) {
                // A file that fails to parse is still archived, with the error message recorded as
                // its problem and no counts or distance.
                TrackEntity(id, file.name, name, null, file.lastModified(), file.length(), null, null, null, error.message ?: "File GPX non disponibile.")
            }
        }
        // The transaction is not cancelled halfway, and the migration is marked complete even when
        // there was no legacy file.
        withContext(NonCancellable) {
            database.withTransaction {
                // This is called with null when there was no legacy file, so the migration is
                // marked complete either way.
                migrateLegacyTrack(migrated)
            }
        }
    }

    private suspend fun migrateLegacyTrack(legacy: TrackEntity?) {
        // The settings row is created before marking the migration complete.
        dao.createSettings(CatalogSettings())
        legacy?.let {
            // Reusing a row with the same file name avoids a duplicate insert on a retried
            // migration; whichever row exists is then selected.
            val existing = dao.findByFileName(it.fileName)
            if (existing == null) dao.insert(it)
            dao.select(existing?.id ?: it.id)
        }
        dao.completeLegacyMigration()
    }

    /**
     * Points are summed across all segments, and the total distance comes from
     * TrackProgressCalculator over the parsed track.
     */
    private fun metadata(
        id: String,
        fileName: String,
        displayName: String,
        size: Long,
        importedAt: Long,
        track: Track,
    ) = TrackEntity(
        id = id,
        fileName = fileName,
        displayName = displayName,
        trackName = track.name,
        importedAtMillis = importedAt,
        sizeBytes = size,
        pointCount = track.segments.sumOf { it.points.size },
        segmentCount = track.segments.size,
        totalDistanceMeters = TrackProgressCalculator(track).totalDistanceMeters,
    )

    /**
     * A name containing a path component fails the first test; for example, "../a.gpx" yields the
     * name "a.gpx", which differs from the input. The name must also end in .gpx.
     */
    private fun checkedFile(name: String): File {
        if (File(name).name != name || !name.endsWith(".gpx", ignoreCase = true)) {
            throw IOException("Riferimento al file GPX non valido.")
        }
        return File(directory, name)
    }

    private fun ensureDirectory() {
        // An existing directory passes without calling mkdirs.
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Impossibile creare la cartella delle tracce.")
    }
}

class LocalGpxRepositoryExternalSyntheticBackportWithForwarding0
