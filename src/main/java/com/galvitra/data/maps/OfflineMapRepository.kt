package com.galvitra.data.maps

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the one installed offline map: a PMTiles v3 file copied into app storage. Leases and holds
 * count the users of each map file; a replaced file is deleted only once the last of them is
 * closed.
 */
class OfflineMapRepository(
    context: Context,
    private val directory: File = File(context.filesDir, "maps"),
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("offline_map", Context.MODE_PRIVATE)
    private val mutations = Mutex()
    private var initialized = false

    // Both guarded by holds. installed is the current map once it has been read in this process.
    private val holds = mutableMapOf<File, Int>()
    private var installed: OfflineMap? = null

    /**
     * Without a uri, returns a lease on the installed map, or null when none is installed. With a
     * uri, imports that document, validates it and installs it in place of the previous map, which
     * stays installed when the import fails.
     */
    suspend fun acquireMap(uri: Uri? = null): OfflineMapLease? = withContext(Dispatchers.IO) {
        mutations.withLock {
            initialize()
            val map = if (uri == null) current() else import(uri)
            map?.let { OfflineMapLease(it, hold(it.file)) }
        }
    }

    /**
     * Keeps the map's file in place until the returned hold is closed, even if another map replaces
     * it meanwhile.
     */
    fun retainMap(map: OfflineMap): Closeable = hold(map.file)

    private fun initialize() {
        if (initialized) return
        // Nothing is held yet in this process, so every file other than the installed one is a
        // leftover: an unfinished copy or a replaced map.
        val current = preferences.getString(KEY_FILE, null)
        directory.listFiles()?.forEach { file ->
            if (file.name != current) file.delete()
        }
        initialized = true
    }

    private suspend fun current(): OfflineMap? {
        synchronized(holds) { installed }?.let { return it }
        val fileName = preferences.getString(KEY_FILE, null) ?: return null
        val file = File(directory, fileName)
        if (!file.isFile) return null
        val map = read(file, file, preferences.getString(KEY_NAME, null) ?: fileName, coroutineContext)
        synchronized(holds) { installed = map }
        return map
    }

    private suspend fun import(uri: Uri): OfflineMap {
        val context = coroutineContext
        val displayName = appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment?.substringAfterLast('/')
        directory.mkdirs()
        if (!directory.isDirectory) throw IOException("Impossibile creare la cartella delle mappe.")
        val target = File(directory, "${UUID.randomUUID()}.pmtiles")
        val temporary = File(directory, "${target.name}.part")
        var installedNow = false
        try {
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        context.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            } ?: throw FileNotFoundException("La mappa selezionata non è leggibile.")
            val name = displayName ?: target.name
            val previousName = preferences.getString(KEY_FILE, null)
            // The map is read from the copy but points at the name it gets once installed.
            val map = read(temporary, target, name, context)
            context.ensureActive()
            if (!temporary.renameTo(target)) throw IOException("Impossibile completare il salvataggio della mappa.")
            if (!preferences.edit().putString(KEY_FILE, target.name).putString(KEY_NAME, name).commit()) {
                throw IOException("Impossibile registrare la mappa importata.")
            }
            installedNow = true
            synchronized(holds) {
                val previous = previousName?.let { File(directory, it) }
                installed = map
                // A previous file still held is deleted by the close of its last hold.
                if (previous != null && previous != target && previous !in holds) previous.delete()
            }
            return map
        } finally {
            temporary.delete()
            if (!installedNow) target.delete()
        }
    }

    /**
     * Reads the header, checks the directories and reads the metadata of [source]; the map gets
     * [file] as its file.
     */
    private fun read(source: File, file: File, fallbackName: String, context: CoroutineContext): OfflineMap =
        RandomAccessFile(source, "r").use { input ->
            val header = PmTilesHeader.read(input)
            PmTilesDirectoryValidator.validate(input, header) { context.ensureActive() }
            val metadata = metadata(input, header)
            val layers = metadata.optJSONArray("vector_layers")
            OfflineMap(
                file = file,
                name = metadata.optString("name").ifBlank { fallbackName },
                header = header,
                vectorLayers = buildSet {
                    for (index in 0 until (layers?.length() ?: 0)) {
                        layers?.optJSONObject(index)?.optString("id")?.takeIf { it.isNotEmpty() }?.let(::add)
                    }
                },
                attribution = metadata.optString("attribution"),
            )
        }

    // The metadata is gzip-compressed unless the header's compression is 1 (none), as the
    // directories are.
    private fun metadata(input: RandomAccessFile, header: PmTilesHeader): JSONObject {
        if (header.metadataLength == 0) return JSONObject()
        val bytes = ByteArray(header.metadataLength)
        input.seek(header.metadataOffset)
        input.readFully(bytes)
        return try {
            val text = if (header.compression == 1) bytes else GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            JSONObject(text.toString(Charsets.UTF_8))
        } catch (error: IOException) {
            throw InvalidMapException("Metadati della mappa non leggibili: ${error.message}")
        } catch (error: JSONException) {
            throw InvalidMapException("Metadati della mappa non validi: ${error.message}")
        }
    }

    private fun hold(file: File): Closeable {
        synchronized(holds) { holds[file] = (holds[file] ?: 0) + 1 }
        val closed = AtomicBoolean(false)
        return Closeable {
            // A second close of the same hold does nothing.
            if (!closed.compareAndSet(false, true)) return@Closeable
            synchronized(holds) {
                val count = (holds[file] ?: 1) - 1
                if (count > 0) {
                    holds[file] = count
                } else {
                    holds.remove(file)
                    // The last hold on a replaced map deletes its file.
                    if (file != installed?.file) file.delete()
                }
            }
        }
    }

    private companion object {
        const val KEY_FILE = "file"
        const val KEY_NAME = "name"
    }
}
