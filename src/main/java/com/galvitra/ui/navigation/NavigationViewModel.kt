/*
 * Feeds the navigation screen a single NavigationUiState stream, built from the controller's flows
 * and from saved map preferences. The init block starts several independent collectors. Three of
 * them load a saved preference once and give way to any choice the user made first. Another ticks
 * the recording time, and the last merges track data with the session. User actions update the
 * state at once and then save the preference in a background coroutine, with each preference
 * guarded by its own mutex. The offline map is held through a closeable lease that is swapped on
 * reload and closed in onCleared.
 */
package com.galvitra.ui.navigation

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.data.maps.OfflineMapRepository
import com.galvitra.data.settings.MapAppearancePreferences
import com.galvitra.data.settings.MapOrientationPreferences
import com.galvitra.data.settings.MapZoomPreferences
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation
import com.galvitra.navigation.NavigationController
import com.galvitra.navigation.NavigationService
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.map.confirmedTrackOverlayPosition
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NavigationViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: OfflineMapRepository = (application as NavigatorApplication).offlineMapRepository
    private val controller: NavigationController = (application as NavigatorApplication).navigationController
    private val orientationPreferences = MapOrientationPreferences(application)
    /**
     * Serializes orientation saves, so quick repeated selections write one at a time instead of
     * overlapping; the appearance and zoom mutexes below do the same for their preferences.
     */
    private val orientationWrites = Mutex()
    private val appearancePreferences = MapAppearancePreferences(application)
    private val appearanceWrites = Mutex()
    private val zoomPreferences = MapZoomPreferences(application)
    private val zoomWrites = Mutex()
    private val mutableState = MutableStateFlow(NavigationUiState())
    val state: StateFlow<NavigationUiState> = mutableState.asStateFlow()
    /**
     * The lease behind the map currently shown. loadMap replaces it, and it is closed either on
     * clear or when a default load fails.
     */
    private var mapLease: Closeable? = null
    private val recordingClock = RecordingElapsedClock()
    private var loadJob: Job? = null
    private var mapEntryJob: Job? = null
    /**
     * Set as soon as the user picks an orientation. If the saved-value load in init finishes
     * later, it then cannot overwrite the newer choice; the appearance and zoom flags work the
     * same way.
     */
    private var orientationSelected = false
    private var appearanceSelected = false
    private var zoomSelected = false

    init {
        loadMap()
        viewModelScope.launch {
            val savedOrientation = orientationPreferences.load()
            if (!orientationSelected) mutableState.update { it.copy(mapOrientation = savedOrientation) }
        }
        viewModelScope.launch {
            val savedAppearance = appearancePreferences.load()
            if (!appearanceSelected) mutableState.update { it.copy(mapAppearance = savedAppearance) }
        }
        viewModelScope.launch {
            val savedZoom = zoomPreferences.load()
            if (!zoomSelected) mutableState.update { it.copy(userZoom = savedZoom) }
        }
        viewModelScope.launch {
            controller.recording.collect { recording ->
                mutableState.update { it.copy(recording = recording) }
            }
        }
        // The timer counts only while the session is active, has no trackId, and belongs to the
        // current recording id. distinctUntilChanged ignores emissions that leave the triple
        // unchanged, and collectLatest cancels the running tick loop whenever the triple changes.
        viewModelScope.launch {
            combine(controller.recording, controller.session) { recording, session ->
                Triple(
                    recording.id,
                    recording.startedAtMillis,
                    session.status == SessionStatus.ACTIVE &&
                        session.trackId == null &&
                        recording.id != null &&
                        session.recordingId == recording.id
                )
            }.distinctUntilChanged().collectLatest { (id, started, counting) ->
                if (id == null || !counting) {
                    // The clock is cleared only when there is no recording. If a recording exists
                    // but is not counting, the clock is left as is and only the displayed value is
                    // hidden.
                    if (id == null) recordingClock.clear()
                    mutableState.update { it.copy(recordingElapsedMillis = null) }
                    return@collectLatest
                }

                // The loop never exits on its own. It stops only when collectLatest cancels it at
                // delay on a new triple, or when viewModelScope is cancelled.
                while (true) {
                    // Both a wall-clock reading and a monotonic reading are passed in, and
                    // RecordingElapsedClock decides how to combine them with the recording's start
                    // time.
                    val elapsed = recordingClock.elapsedMillis(
                        recordingId = id,
                        startedAtMillis = started,
                        wallMillis = System.currentTimeMillis(),
                        elapsedMillis = SystemClock.elapsedRealtime()
                    )
                    mutableState.update { it.copy(recordingElapsedMillis = elapsed) }
                    delay(1_000)
                }
            }
        }
        viewModelScope.launch {
            // combine emits whenever either the data or the session changes, always pairing each
            // with the other's latest value.
            combine(controller.data, controller.session) { data, session -> data to session }
                .collect { (data, session) ->
                    mutableState.update {
                        it.copy(
                            track = data.track,
                            location = data.location,
                            progress = data.progress,
                            offTrack = data.offTrack,
                            guidance = data.guidance,
                            arrival = data.arrival,
                            maximumSpeedMetersPerSecond = data.maximumSpeedMetersPerSecond,
                            trackOverlayPosition = confirmedTrackOverlayPosition(
                                progress = data.progress,
                                offTrack = data.offTrack.status,
                                navigating = session.status == SessionStatus.ACTIVE,
                                previous = it.trackOverlayPosition.takeIf { _ ->
                                    data.track === it.track
                                }
                            ),
                            trackError = data.trackError,
                            session = session
                        )
                    }
                }
        }
    }

    fun hasLocationPermission(): Boolean = controller.hasLocationPermission()

    fun startLocation() {
        // Location handling is driven entirely by screen visibility on the controller;
        // stopLocation and onCleared set it back to false.
        controller.setScreenVisible(true)
    }

    fun stopLocation() {
        controller.setScreenVisible(false)
    }

    fun retryLocation() = controller.retryLocation()

    /**
     * Returns whatever NavigationService.requestStop reports. The session state itself changes
     * only through the controller flows.
     */
    fun stopNavigation(): Boolean = NavigationService.requestStop(getApplication())

    fun setFollowingLocation(enabled: Boolean) {
        mutableState.update { it.copy(isFollowingLocation = enabled) }
    }

    fun setMapOrientation(orientation: MapOrientation) {
        orientationSelected = true
        mutableState.update {
            // Choosing an orientation also turns following back on and bumps centerRequestId, for
            // example from 3 to 4, so observers can re-center even if the same orientation is
            // picked again.
            it.copy(
                isFollowingLocation = true,
                mapOrientation = orientation,
                centerRequestId = it.centerRequestId + 1
            )
        }
        viewModelScope.launch {
            orientationWrites.withLock {
                // Only an IOException is caught and reported to the controller, with a fallback
                // message when it has none; other exceptions are not caught here.
                try {
                    orientationPreferences.save(orientation)
                } catch (exception: IOException) {
                    controller.reportError(exception.message ?: "Impossibile salvare l’orientamento.")
                }
            }
        }
    }

    fun setMapAppearance(appearance: MapAppearance) {
        appearanceSelected = true
        mutableState.update { it.copy(mapAppearance = appearance) }
        viewModelScope.launch {
            appearanceWrites.withLock {
                try {
                    appearancePreferences.save(appearance)
                } catch (exception: IOException) {
                    controller.reportError(
                        exception.message ?: "Impossibile salvare l’aspetto della mappa."
                    )
                }
            }
        }
    }

    // Only submits a bounded relative zoom delta.
    fun zoomBy(step: Int) {
        mutableState.update {
            // The delta is clamped per call: zoomBy(5) adds 1, zoomBy(-3) subtracts 1, and
            // zoomBy(0) leaves the count unchanged.
            it.copy(zoomStepCount = it.zoomStepCount + step.coerceIn(-1, 1))
        }
    }

    fun selectZoom(zoom: Double) {
        // NaN, infinities and values outside 0 to 24 are dropped silently. zoomSelected stays
        // unset, so a saved zoom still loading can still apply.
        if (!zoom.isFinite() || zoom !in 0.0..24.0) return
        zoomSelected = true
        mutableState.update { it.copy(userZoom = zoom) }
        viewModelScope.launch {
            zoomWrites.withLock {
                try {
                    zoomPreferences.save(zoom)
                } catch (exception: IOException) {
                    controller.reportError(exception.message ?: "Impossibile salvare lo zoom.")
                }
            }
        }
    }

    fun loadMap(uri: Uri? = null) {
        // A call made while a load is running is dropped, uri included, so a map picked during the
        // initial default load is ignored.
        if (loadJob?.isActive == true) return

        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(loading = true, error = null) }
            try {
                // A null lease is not an error: the state shows no map, with loading finished and
                // the error cleared.
                val lease = repository.acquireMap(uri)
                val previous = mapLease
                mapLease = lease
                mutableState.update { it.copy(map = lease?.map, loading = false, error = null) }
                // The old lease is closed only after the state points at the new map, so the
                // displayed map is never released while still in use.
                previous?.close()
            } catch (exception: IOException) {
                // A failed default load drops the current lease and clears the map. A failed load
                // of a chosen uri keeps the previous map on screen and shows the error alongside
                // it.
                if (uri == null) {
                    mapLease?.close()
                    mapLease = null
                }
                mutableState.update {
                    it.copy(
                        map = if (uri == null) null else it.map,
                        loading = false,
                        error = exception.message ?: "Impossibile leggere la mappa."
                    )
                }
            } catch (exception: SecurityException) {
                // Follows the same keep-or-drop rule as the IOException branch, but always uses a
                // fixed message, since the user must re-select the file.
                if (uri == null) {
                    mapLease?.close()
                    mapLease = null
                }
                mutableState.update {
                    it.copy(
                        map = if (uri == null) null else it.map,
                        loading = false,
                        error = "Accesso al file negato. Seleziona nuovamente la mappa."
                    )
                }
            }
        }
    }

    fun prepareMap() {
        // Keeps at most one controller.prepareMap call running; repeat calls made while it is
        // active are ignored.
        if (mapEntryJob?.isActive == true) return
        mapEntryJob = viewModelScope.launch {
            controller.prepareMap()
        }
    }

    fun reportRenderError(message: String) {
        // Only error changes here, so the map stays displayed.
        mutableState.update { it.copy(error = "Errore di visualizzazione: $message") }
    }

    override fun onCleared() {
        // Closes the lease and marks the screen hidden before the scope is cancelled, so the
        // controller no longer treats this screen as visible.
        mapLease?.close()
        mapLease = null
        controller.setScreenVisible(false)
        super.onCleared()
    }
}
