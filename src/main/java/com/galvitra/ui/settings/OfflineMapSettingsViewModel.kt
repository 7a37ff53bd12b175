/*
 * Reload and import share one load path. It marks the state busy, asks the repository for a map
 * lease, reads the map's name and file size, and closes the lease. On success the whole state is
 * replaced. On an IOException or SecurityException, earlier fields are kept through copy and an
 * error message is set.
 */
package com.galvitra.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.data.maps.OfflineMapRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Offline-map settings: loads the current map or imports a PMTiles file.
 *
 * Repository work runs on the I/O dispatcher. While an operation is still
 * active, further reload or import requests are ignored.
 */
class OfflineMapSettingsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The cast throws a ClassCastException if the app's Application class is not
     * NavigatorApplication.
     */
    private val repository = (application as NavigatorApplication).offlineMapRepository
    private val mutableState = MutableStateFlow(OfflineMapSettingsState())
    val state: StateFlow<OfflineMapSettingsState> = mutableState.asStateFlow()

    /**
     * Holds the most recently launched job, so load can skip new requests while it is still
     * active.
     */
    private var operation: Job? = null

    fun reload() = load(null)
    fun importMap(uri: Uri) = load(uri)

    private fun load(uri: Uri?) {
        if (operation?.isActive == true) return
        operation = viewModelScope.launch {
            mutableState.update {
                // Clears the previous error and imported flag before the work starts. importing is
                // true only when a Uri is given, as in importMap.
                it.copy(busy = true, importing = uri != null, error = null, imported = false)
            }
            try {
                val current = withContext(Dispatchers.IO) {
                    // A null lease gives a null map. use closes the lease once the info has been
                    // read, even if reading fails.
                    repository.acquireMap(uri)?.use { lease ->
                        OfflineMapInfo(
                            name = lease.map.name,
                            sizeBytes = lease.map.file.length(),
                        )
                    }
                }
                // A fresh state resets error to null, and imported is true only after an import.
                mutableState.value = OfflineMapSettingsState(
                    map = current,
                    busy = false,
                    importing = false,
                    imported = uri != null,
                )
            } catch (error: IOException) {
                // A failed reload clears the map, while a failed import keeps the map shown
                // before. The fallback text is used when the exception has no message.
                mutableState.update {
                    it.copy(
                        map = if (uri == null) null else it.map,
                        busy = false,
                        importing = false,
                        error = error.message ?: "Impossibile leggere la mappa offline.",
                    )
                }
            } catch (e: SecurityException) {
                // Same map rule as the I/O failure, with a fixed access-denied message.
                mutableState.update {
                    it.copy(
                        map = if (uri == null) null else it.map,
                        busy = false,
                        importing = false,
                        error = "Accesso al file negato. Seleziona nuovamente la mappa PMTiles.",
                    )
                }
            }
        }
    }
}
