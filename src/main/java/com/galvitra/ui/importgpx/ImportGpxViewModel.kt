/*
 * Drives a GPX track library screen: it merges a repository catalog, the navigation session and
 * recording status into one ImportGpxUiState flow, and keeps a separate detail flow for one opened
 * track. Catalog updates and filter changes recompute the visible list through withLibraryResults.
 * Repository mutations go through perform, which allows one at a time and turns I/O or permission
 * failures into an error message. Track details load on a cancellable job that analyses the track
 * off the main thread and then holds an offline map lease until closeDetails or onCleared releases
 * it.
 */
package com.galvitra.ui.importgpx

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.R
import com.galvitra.data.maps.OfflineMapLease
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.domain.model.libraryTracks
import com.galvitra.navigation.NavigationService
import com.galvitra.navigation.SessionStatus
import com.galvitra.navigation.summarizeTrack
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportGpxViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The application must be a NavigatorApplication; otherwise these casts throw when the view
     * model is created.
     */
    private val repository =
        (application as NavigatorApplication).gpxRepository
    private val controller =
        (application as NavigatorApplication).navigationController

    /**
     * Query and favorites filter are seeded from SavedStateHandle, so a recreated view model
     * starts with the filters the user last set.
     */
    private val mutableState =
        MutableStateFlow(
            ImportGpxUiState(
                query = savedState[QUERY_KEY] ?: "",
                favoritesOnly = savedState[FAVORITES_ONLY_KEY] ?: false,
            ),
        )
    private val maps =
        (application as NavigatorApplication).offlineMapRepository
    val state: StateFlow<ImportGpxUiState> = mutableState.asStateFlow()
    private val mutableDetail =
        MutableStateFlow(TrackDetailUiState())
    internal val detail: StateFlow<TrackDetailUiState> = mutableDetail.asStateFlow()
    /**
     * Holds the catalog collection job so reload can cancel it before starting a new one, leaving
     * one collector at a time.
     */
    private var observeJob: Job? = null
    /**
     * The latest perform job; perform checks whether it is still active to drop overlapping
     * mutations.
     */
    private var actionJob: Job? = null
    private var detailJob: Job? = null
    /**
     * Set inside the detail job and released by closeDetails and onCleared.
     */
    private var detailMapLease: OfflineMapLease? = null

    /**
     * reload starts the catalog collection; the two collectors copy every session and recording
     * emission into the UI state for as long as viewModelScope lives.
     */
    init {
        reload()
        viewModelScope.launch {
            controller.session.collect { session ->
                mutableState.update { it.copy(session = session) }
            }
        }
        viewModelScope.launch {
            controller.recording.collect { recording ->
                mutableState.update {
                    it.copy(recording = recording)
                }
            }
        }
    }

    fun hasLocationPermission(): Boolean =
        controller.hasLocationPermission()

    /**
     * Only flips the flag in UI state; unlike the filters it is not written to SavedStateHandle.
     */
    fun toggleRecording() {
        mutableState.update {
            it.copy(recordGpx = !it.recordGpx)
        }
    }

    /**
     * The result is whatever NavigationService.requestStart returns; mode defaults to
     * ActivityMode.forTrack(id).
     */
    fun startNavigation(
        id: String?,
        record: Boolean,
        recordingName: String? = null,
        mode: ActivityMode = ActivityMode.forTrack(id),
    ): Boolean = NavigationService.requestStart(
        getApplication(),
        id,
        record,
        recordingName,
        mode,
    )

    fun stopNavigation(): Boolean =
        NavigationService.requestStop(getApplication())

    fun reportActivityConflict() {
        controller.reportError(
            getApplication<Application>().getString(
                R.string.activity_finish_first,
            ),
        )
    }

    /**
     * Goes through perform, so it is dropped while another mutation is still running.
     */
    fun dismissInterrupted() {
        perform { controller.stopSession() }
    }

    /**
     * record picks the message for recording versus plain navigation.
     */
    fun reportPermissionDenied(record: Boolean = false) {
        controller.reportError(
            if (record) "Concedi la posizione precisa per registrare il GPX."
            else "Concedi il permesso di posizione per avviare la navigazione.",
        )
    }

    /**
     * error is cleared and loading set before the new collector starts, so a retry after a failure
     * shows progress first.
     */
    fun reload() {
        observeJob?.cancel()
        mutableState.update {
            it.copy(loading = true, error = null)
        }
        observeJob = viewModelScope.launch {
            try {
                // Each catalog emission replaces tracks, selection and sort order and recomputes
                // visibleTracks with the current filters.
                repository.observeCatalog().collect { catalog ->
                    mutableState.update {
                        it.copy(
                            loading = false,
                            catalogLoaded = true,
                            tracks = catalog.tracks,
                            selectedTrackId = catalog.selectedTrackId,
                            sortOrder = catalog.sortOrder,
                        ).withLibraryResults()
                    }
                }
            } catch (exception: IOException) {
                // Only IOException is caught here; catalogLoaded goes back to false so the screen
                // can tell a failed read from an empty library.
                mutableState.update {
                    it.copy(
                        loading = false,
                        catalogLoaded = false,
                        error = exception.message
                            ?: "Impossibile leggere l'archivio GPX.",
                    )
                }
            }
        }
    }

    fun import(uri: Uri) {
        perform {
            repository.import(uri)
        }
    }

    fun delete(id: String) {
        perform {
            repository.delete(id)
        }
    }

    /**
     * Writes SavedStateHandle before updating state so the filter survives process recreation,
     * then filters again at once with no repository round trip.
     */
    fun setQuery(query: String) {
        savedState[QUERY_KEY] = query
        mutableState.update {
            it.copy(query = query).withLibraryResults()
        }
    }

    fun setFavoritesOnly(only: Boolean) {
        savedState[FAVORITES_ONLY_KEY] = only
        mutableState.update {
            it.copy(favoritesOnly = only).withLibraryResults()
        }
    }

    /**
     * Resets both saved keys and the state together, so a recreated view model does not bring back
     * the old filters.
     */
    fun clearFilters() {
        savedState[QUERY_KEY] = ""
        savedState[FAVORITES_ONLY_KEY] = false
        mutableState.update {
            it.copy(query = "", favoritesOnly = false).withLibraryResults()
        }
    }

    /**
     * Sort order is kept by the repository; the new order reaches the UI only when the catalog
     * emits again and reload's collector runs withLibraryResults.
     */
    fun setSortOrder(order: TrackSortOrder) {
        perform { repository.setSortOrder(order) }
    }

    fun setFavorite(id: String, favorite: Boolean) {
        perform { repository.setFavorite(id, favorite) }
    }

    fun clearError() {
        mutableState.update {
            it.copy(error = null)
        }
    }

    fun rename(
        id: String,
        name: String,
        onSuccess: () -> Unit,
    ) {
        perform {
            val session = controller.session.value
            // && binds tighter than ||, so RESTORING blocks every rename, while other active
            // statuses block it only for the navigated track. Example: status RESTORING with
            // trackId "b" blocks renaming "a"; a non-IDLE session on "b" blocks only "b".
            if (
                session.status == SessionStatus.RESTORING ||
                    session.trackId == id &&
                    session.status != SessionStatus.IDLE
            ) {
                // Throwing IOException lets perform show this text as the error and skips both the
                // rename and onSuccess.
                throw IOException(
                    "Termina la navigazione prima di rinominare questa traccia.",
                )
            }
            repository.rename(id, name)
            onSuccess()
        }
    }

    /**
     * Call it after any change to tracks, query, favoritesOnly or sortOrder, or visibleTracks goes
     * stale.
     */
    private fun ImportGpxUiState.withLibraryResults(): ImportGpxUiState =
        copy(visibleTracks = libraryTracks(tracks, query, favoritesOnly, sortOrder))

    fun openDetails(id: String) {
        // Cancels an earlier detail load and releases its map lease, so a late result for another
        // id cannot overwrite this one.
        closeDetails()
        mutableDetail.value = TrackDetailUiState(
            id = id,
            loading = true,
        )
        detailJob = viewModelScope.launch {
            try {
                val imported = repository.loadForExport(id)
                val trackWithSegments = repository.loadTrack(imported)
                // The context is read inside withContext, so the ensureActive callbacks see
                // cancellation of detailJob and can stop summarizeTrack and prepareTrackSketch
                // mid-work when closeDetails runs.
                val analysis = withContext(Dispatchers.Default) {
                    currentCoroutineContext().let { context ->
                        summarizeTrack(trackWithSegments) {
                            context.ensureActive()
                        } to prepareTrackSketch(trackWithSegments) {
                            context.ensureActive()
                        }
                    }
                }
                // Track, summary and sketch are published before the map is requested, so the
                // detail fills in even if the map later fails.
                mutableDetail.update {
                    it.copy(
                        track = trackWithSegments,
                        summary = analysis.first,
                        sketch = analysis.second,
                    )
                }
                // A map failure is kept apart from track failures. The track detail still shows,
                // with only mapError set.
                try {
                    detailMapLease = maps.acquireMap()
                    mutableDetail.update {
                        it.copy(map = detailMapLease?.map)
                    }
                } catch (exception: IOException) {
                    mutableDetail.update {
                        it.copy(
                            mapError = exception.message
                                ?: "Mappa offline non disponibile.",
                        )
                    }
                } catch (exception: SecurityException) {
                    mutableDetail.update {
                        it.copy(mapError = "Accesso alla mappa offline negato.")
                    }
                }
                // loading stays true until the map attempt ends, whether it succeeded or failed.
                mutableDetail.update {
                    it.copy(loading = false)
                }
            } catch (exception: IOException) {
                // A failure while loading or analysing the track replaces the whole detail with an
                // error; no track fields were set yet.
                mutableDetail.update {
                    it.copy(
                        loading = false,
                        error = exception.message
                            ?: "Impossibile leggere la traccia.",
                    )
                }
            } catch (exception: SecurityException) {
                mutableDetail.update {
                    it.copy(
                        loading = false,
                        error = "Accesso al GPX negato. Importa nuovamente la traccia.",
                    )
                }
            }
        }
    }

    /**
     * Only mapError changes, so a preview problem leaves the loaded track visible.
     */
    fun reportPreviewError(message: String) {
        mutableDetail.update {
            it.copy(mapError = message)
        }
    }

    fun closeDetails() {
        // The job is cancelled before the lease is closed and the detail state is reset to its
        // empty default.
        detailJob?.cancel()
        detailJob = null
        detailMapLease?.close()
        detailMapLease = null
        mutableDetail.value = TrackDetailUiState()
    }

    /**
     * viewModelScope cancels the jobs on its own; the map lease is outside that scope and must be
     * closed here.
     */
    override fun onCleared() {
        detailMapLease?.close()
        super.onCleared()
    }

    /**
     * Runs one repository mutation at a time. A call made while another is still active is
     * dropped, not queued. Only IOException and SecurityException become a user-visible error. The
     * finally block clears working on success, failure or cancellation.
     */
    private fun perform(action: suspend () -> Unit) {
        // Dropped, not queued: if a delete is running, a rename tapped meanwhile does nothing and
        // its onSuccess never runs.
        if (actionJob?.isActive == true) return
        actionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(working = true, error = null)
            }
            try {
                action()
            } catch (exception: IOException) {
                mutableState.update {
                    it.copy(
                        error = exception.message
                            ?: "Impossibile aggiornare le tracce.",
                    )
                }
            } catch (exception: SecurityException) {
                mutableState.update {
                    it.copy(
                        error = "Accesso al file negato. Seleziona nuovamente il GPX.",
                    )
                }
            } finally {
                mutableState.update {
                    it.copy(working = false)
                }
            }
        }
    }

    /**
     * Key names used to store the filters in SavedStateHandle.
     */
    private companion object {
        const val QUERY_KEY = "library_query"
        const val FAVORITES_ONLY_KEY = "library_favorites"
    }
}
