package com.galvitra.navigation

import com.galvitra.data.gpx.ImportedGpx
import com.galvitra.data.gpx.LocalGpxRepository
import com.galvitra.data.navigation.NavigationSessionStore
import com.galvitra.data.navigation.RecordingRepository
import com.galvitra.data.navigation.SavedNavigationSession
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.normalizedRecordingName
import com.galvitra.location.LocationProvider
import com.galvitra.location.LocationStatus
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NavigationController(
    private val repository: LocalGpxRepository,
    private val locationProvider: LocationProvider,
    private val store: NavigationSessionStore,
    private val scope: CoroutineScope,
    private val elapsedMillis: () -> Long,
    private val wallMillis: () -> Long = wallMillis@ { System.currentTimeMillis() },
    private val recordings: RecordingRepository? = null
) {
    private val mutableSession = MutableStateFlow(NavigationSessionState())
    val session: StateFlow<NavigationSessionState> = mutableSession.asStateFlow()

    private val mutableData = MutableStateFlow(NavigationData())
    val data: StateFlow<NavigationData> = mutableData.asStateFlow()

    private val prepared = MutableStateFlow<Prepared?>(null)
    private val operations = Mutex()
    private var screenVisible = false
    private var serviceAttached = false
    private var locationRequested = false
    private val monitor = OffTrackMonitor()
    private val recordingLock = Mutex()
    private val accumulator = RecordingAccumulator()
    private val mutableRecording = MutableStateFlow(RecordingState())
    val recording: StateFlow<RecordingState> = mutableRecording.asStateFlow()
    // Used when no prepared track matches the session; reset at each start.
    private var freeMaximum = SessionMaximumSpeed(elapsedMillis())
    private val restoration: Job

    init {
        // An unreadable store leaves the session idle with the error instead of crashing.
        restoration = scope.launch {
            try {
                val saved = store.load()
                val recording = recordings?.current()?.also { value ->
                    val points = recordings!!.points(value.id)
                    // Rebuilding from all stored points runs off the caller's dispatcher.
                    withContext(Dispatchers.Default) { accumulator.restore(value.id, value.startedAtMillis, points, ActivityMode.restored(value.activityMode, value.sourceTrackId), value.title) }
                    mutableRecording.value = accumulator.state.copy(pending = value.pending)
                }
                val restored = when {
                    // A finished recording awaiting save or discard does not resume a session.
                    recording?.pending == true -> NavigationSessionState(SessionStatus.IDLE)
                    recording != null -> NavigationSessionState(SessionStatus.INTERRUPTED, recording.sourceTrackId, recording.title, recordingId = recording.id, mode = ActivityMode.restored(recording.activityMode, recording.sourceTrackId))
                    saved == null -> NavigationSessionState(SessionStatus.IDLE)
                    saved.recordingId == null -> NavigationSessionState(SessionStatus.INTERRUPTED, saved.trackId, saved.title, mode = saved.mode)
                    else -> {
                        // A saved session pointing to a recording with no current recording is
                        // stale, so it is dropped.
                        store.clear()
                        NavigationSessionState(SessionStatus.IDLE)
                    }
                }
                // update rather than assign, so an error reported while restoration was running is
                // kept.
                mutableSession.update { restored.copy(error = it.error) }
            } catch (error: IOException) {
                // Only IOException is handled; the session then stays idle with the message.
                mutableSession.value = NavigationSessionState(SessionStatus.IDLE, error = error.message)
            }
        }

        scope.launch {
            // Waits for restoration so monitoring never acts on the default idle state before the
            // saved session is known.
            restoration.join()
            combine(locationProvider.state, mutableSession) { location, state -> location to state }
                .collect { (location, state) ->
                    if (state.status != SessionStatus.ACTIVE) {
                        monitor.reset()
                        return@collect
                    }
                    // A prepared track for a different id is ignored and the free maximum is used.
                    val context = prepared.value?.takeIf { it.id == state.trackId }
                    // Without a point the previous data stays shown.
                    if (location.point == null) return@collect
                    if (location.status != LocationStatus.ACTIVE) {
                        // Progress and arrival are reset so they restart from the next active fix.
                        prepared.value?.arrival?.reset()
                        prepared.value?.calculator?.reset()
                        mutableData.value = NavigationData(
                            location = location.point,
                            offTrackDistanceMeters = monitor.distanceMeters,
                            offTrackActive = monitor.active
                        )
                        // Maximum speed is still tracked while location is not active.
                        context?.maximumSpeed?.update(location.point.speedMetersPerSecond, elapsedMillis())
                            ?: freeMaximum.update(location.point.speedMetersPerSecond, elapsedMillis())
                        return@collect
                    }
                    if (context == null) {
                        val speed = freeMaximum.update(location.point.speedMetersPerSecond, elapsedMillis())
                        mutableData.value = NavigationData(location = location.point, currentMaximumSpeedMetersPerSecond = speed)
                        return@collect
                    }
                    val outcome = context.calculator.update(location.point)
                    val speed = context.maximumSpeed.update(location.point.speedMetersPerSecond, elapsedMillis())
                    val arrival = context.arrival.update(outcome.progress, location.point.speedMetersPerSecond, wallMillis())
                    val guidance = context.guidance.update(context.track, outcome, speed, elapsedMillis())
                    mutableData.value = NavigationData(
                        location = location.point,
                        progress = outcome.progress,
                        offTrackDistanceMeters = outcome.offTrackDistanceMeters,
                        currentMaximumSpeedMetersPerSecond = speed,
                        arrivalTimeMillis = arrival,
                        guidance = guidance
                    )
                }
        }

        scope.launch {
            var previousPrepared: Prepared? = null
            combine(locationProvider.state, prepared, mutableSession) { location, preparedFrame, state ->
                Triple(location, preparedFrame, state)
            }.collectLatest { (_, preparedFrame, state) ->
                recordingLock.withLock {
                    // A new prepared track starts a new recorded segment.
                    if (preparedFrame !== previousPrepared) {
                        previousPrepared = preparedFrame
                        accumulator.breakSegment()
                    }
                    val status = mutableRecording.value
                    val id = status.id ?: return@withLock
                    // Recording is only attached while the service runs.
                    val shouldRecord = serviceAttached && (status.pending || (state.status == SessionStatus.ACTIVE && state.trackId == status.sourceTrackId && state.mode == status.activityMode))
                    if (!shouldRecord) {
                        accumulator.breakSegment()
                        mutableRecording.update { it.copy(attached = false) }
                        return@withLock
                    }
                    // Points taken before the session is active must not join the previous
                    // segment.
                    if (state.status == SessionStatus.STARTING) {
                        accumulator.breakSegment()
                        mutableRecording.update { it.copy(attached = true) }
                        return@withLock
                    }
                    mutableRecording.update { it.copy(attached = true) }
                    // Pending recordings stay attached but never receive new points.
                    if (state.status != SessionStatus.ACTIVE || status.pending) return@withLock
                    // Reads the newest location, not the one in the combined frame.
                    val location = locationProvider.state.value
                    if (location.status != LocationStatus.ACTIVE) {
                        accumulator.breakSegment()
                        return@withLock
                    }
                    val candidate = accumulator.candidate(id, location.point ?: return@withLock, location.precise, elapsedMillis(), wallMillis()) ?: return@withLock
                    try {
                        // Append before commit: the accumulator advances only after the point is
                        // written, so a failed write leaves it uncommitted and only sets the
                        // error.
                        recordings!!.append(candidate)
                        accumulator.commit(candidate)
                        mutableRecording.value = accumulator.state
                    } catch (error: IOException) {
                        mutableRecording.update { it.copy(error = error.message) }
                    }
                }
            }
        }
    }

    fun hasLocationPermission(): Boolean = locationProvider.hasPermission()

    // Becoming visible restarts a provider that was already requested.
    fun setScreenVisible(visible: Boolean) {
        val wasRequested = locationRequested
        screenVisible = visible
        updateLocationDemand()
        // Captured before updateLocationDemand, which would not restart an already requested
        // provider; when demand was off, updateLocationDemand starts it itself.
        if (visible && wasRequested) locationProvider.start()
    }

    fun retryLocation() {
        // Does nothing unless location is currently requested.
        if (!locationRequested) return
        locationProvider.stop()
        locationProvider.start()
    }

    fun attachService() { serviceAttached = true }

    fun detachService() {
        serviceAttached = false
        // A running session becomes interrupted and its track pin is released when the service
        // goes away.
        mutableSession.value.takeIf { it.isRunning }?.let { active ->
            active.trackId?.let(repository::releaseNavigationTrack)
            mutableSession.value = active.copy(status = SessionStatus.INTERRUPTED)
            accumulator.breakSegment()
            mutableRecording.update { it.copy(attached = false) }
        }
        // Runs after the status change so demand no longer counts the active session.
        updateLocationDemand()
    }

    /** Shows an error message on the current session. */
    fun reportError(message: String) {
        mutableSession.update { it.copy(error = message) }
    }

    suspend fun prepareMap() {
        restoration.join()
        // A running session keeps its prepared track.
        operations.withLock { if (!mutableSession.value.isRunning) clearTrack() }
    }

    private fun clearTrack() {
        prepared.value = null
        mutableData.update { NavigationData(location = it.location) }
    }

    suspend fun startSession(id: String?, record: Boolean = false, recordingName: String? = null, mode: ActivityMode = ActivityMode.forTrack(id)) {
        restoration.join()
        operations.withLock {
            val current = mutableSession.value
            // Navigation requires a track id; every other mode requires none.
            if ((mode == ActivityMode.NAVIGATION) != (id != null)) throw IOException("Attività non compatibile con la traccia richiesta.")
            // Starting the same active session again is a no-op.
            if (current.status == SessionStatus.ACTIVE && current.trackId == id && current.mode == mode) return
            if (current.isRunning) throw IOException("Una navigazione è già attiva.")
            if (current.status == SessionStatus.INTERRUPTED && (current.mode != mode || current.trackId != id)) {
                throw IOException("Riprendi o termina l’attività precedente prima di iniziarne un’altra.")
            }
            if (!serviceAttached) throw IOException("Servizio di navigazione non disponibile.")
            if (!hasLocationPermission()) throw IOException("Concedi il permesso di posizione per avviare la navigazione.")
            // An existing recording resumes only for the same track and only while not pending.
            val resumeId = current.recordingId?.takeIf { current.trackId == id && !mutableRecording.value.pending }
            // Cockpit always records.
            val shouldRecord = record || resumeId != null || mode == ActivityMode.COCKPIT
            if (shouldRecord && !locationProvider.hasPrecisePermission()) throw IOException("Concedi la posizione precisa per registrare il GPX.")
            if (id == null && !shouldRecord) throw IOException("Seleziona una traccia o avvia Registrazione libera.")
            // Any other existing recording must be saved or discarded first.
            if (mutableRecording.value.id != null && resumeId == null) throw IOException("Salva o scarta la registrazione precedente prima di iniziare.")
            // Published before loading so the recording collector breaks the segment during
            // startup.
            mutableSession.value = NavigationSessionState(SessionStatus.STARTING, id, mode = mode)
            var committed = false
            var createdRecordingId: String? = null
            try {
                var gpx: ImportedGpx? = null
                var track: Track? = null
                var initialPrepared: Prepared? = null
                if (id != null) {
                    gpx = repository.pinNavigationTrack(id)
                    track = gpx?.let { repository.loadTrack(it) }
                    initialPrepared = track?.let { makePrepared(id, it) }
                }
                val requestedName = if (id == null && shouldRecord && resumeId == null) recordingName.normalizedRecordingName() else null
                val title = track?.name?.takeIf { it.isNotBlank() }
                    ?: gpx?.displayName
                    ?: resumeId?.let { current.title }
                    ?: requestedName
                    ?: if (mode == ActivityMode.COCKPIT) "Cockpit" else "Registrazione libera"
                // Last cancellation point; from here, creating the recording, saving the store and
                // publishing state run to completion together.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) {
                    recordingLock.withLock {
                        var recordingId = resumeId
                        if (recordingId == null && shouldRecord) {
                            val target = recordings ?: throw IOException("Archivio registrazioni non disponibile.")
                            val active = target.start(id, title, wallMillis(), requestedName, mode)
                            createdRecordingId = active.id
                            accumulator.restore(active.id, active.startedAtMillis, emptyList(), mode, title)
                            recordingId = active.id
                        }
                        store.save(SavedNavigationSession(id, title, recordingId, mode))
                        val startedAt = elapsedMillis()
                        // Maximum speed restarts at session start instead of at preparation time.
                        prepared.value = initialPrepared?.copy(maximumSpeed = SessionMaximumSpeed(startedAt))
                        freeMaximum = SessionMaximumSpeed(startedAt)
                        accumulator.beginSession(startedAt)
                        mutableRecording.value = if (recordingId == null) RecordingState() else accumulator.state.copy(attached = serviceAttached)
                        mutableData.update { it.copy(guidance = null) }
                        // Without the service the session starts interrupted rather than active.
                        mutableSession.value = NavigationSessionState(if (serviceAttached) SessionStatus.ACTIVE else SessionStatus.INTERRUPTED, id, title, recordingId = recordingId, mode = mode)
                        // Without the service the session stays interrupted, so the track pin is released.
                        if (!serviceAttached) id?.let(repository::releaseNavigationTrack)
                        updateLocationDemand()
                        committed = true
                    }
                }
            } catch (error: Exception) {
                // withContext can still throw CancellationException on return after its block
                // completed; committed keeps that from rolling back a session that already
                // started.
                if (!committed) {
                    // Startup can fail after the track was pinned; release the pin.
                    id?.let(repository::releaseNavigationTrack)
                    withContext(NonCancellable) {
                        createdRecordingId?.let { recordings?.discard(it) }
                        store.clear()
                    }
                    mutableSession.value = current.copy(
                        error = if (error is CancellationException) current.error else error.message ?: "Impossibile avviare la navigazione."
                    )
                    updateLocationDemand()
                }
                throw error
            }
        }
    }

    suspend fun stopSession() {
        restoration.join()
        operations.withLock {
        // Persistence, durable I/O, location lifetime and in-memory clearing are one unit.
        // A cancelled screen must not leave the store or foreground service behind.
        withContext(NonCancellable) {
        val previous = mutableSession.value
        val location = locationProvider.state.value
        val stoppedAtMillis = wallMillis()
        previous.trackId?.let(repository::releaseNavigationTrack)
        // Session goes idle and location demand is lowered before any I/O, so a failure below
        // cannot keep the provider running.
        mutableSession.value = NavigationSessionState(SessionStatus.IDLE)
        updateLocationDemand()
        try {
            recordingLock.withLock {
                val id = mutableRecording.value.id
                if (id != null) {
                    // A final point is added only for an active, non-pending session with an
                    // active location and no earlier write error.
                    val final = previous.takeIf {
                        it.status == SessionStatus.ACTIVE && !mutableRecording.value.pending && location.status == LocationStatus.ACTIVE && mutableRecording.value.error == null
                    }?.let {
                        accumulator.candidate(id, location.point, location.precise, elapsedMillis(), wallMillis())
                    }
                    var finalWriteError: IOException? = null
                    if (final != null) try {
                        recordings!!.append(final)
                        accumulator.commit(final)
                        mutableRecording.value = accumulator.state
                    } catch (error: IOException) {
                        finalWriteError = error
                    }
                    // A failed final write is shown but does not prevent finishing the recording.
                    finalWriteError?.let { error -> mutableRecording.update { it.copy(error = error.message) } }
                    recordings!!.finish(id, stoppedAtMillis)
                    mutableRecording.update {
                        // An end time already set on the recording is kept.
                        it.copy(attached = false, pending = true, endedAtMillis = it.endedAtMillis ?: stoppedAtMillis)
                    }
                }
            }
            // Reached only if finish succeeded; otherwise the store keeps the session for
            // recovery.
            store.clear()
            clearTrack()
        } catch (error: IOException) {
            // Keep the real running state recoverable; the screen receives the error
            // without an in-memory clear that would make the saved session disappear.
            mutableSession.value = previous.copy(
                status = SessionStatus.INTERRUPTED,
                error = error.message ?: "Impossibile chiudere la sessione salvata."
            )
            mutableRecording.update { it.copy(attached = false) }
        }
        }
        }
    }

    @Throws(IOException::class)
    suspend fun saveRecording(): ImportedGpx = operations.withLock {
        // Only a pending recording can be saved.
        val id = mutableRecording.value.takeIf { it.pending }?.id ?: throw IOException("Nessuna registrazione da salvare.")
        // Same non-cancellable boundary as Stop.
        withContext(NonCancellable) {
            store.clear()
            // State resets only after the save returns; a thrown IOException leaves it unchanged.
            repository.saveRecording(id).also { mutableRecording.value = RecordingState(); mutableSession.value = NavigationSessionState(SessionStatus.IDLE) }
        }
    }

    @Throws(IOException::class)
    suspend fun discardRecording() {
        operations.withLock {
            // Only a pending recording can be discarded.
            val id = mutableRecording.value.takeIf { it.pending }?.id ?: throw IOException("Nessuna registrazione da scartare.")
            withContext(NonCancellable) {
                store.clear()
                recordings!!.discard(id)
                mutableRecording.value = RecordingState()
                mutableSession.value = NavigationSessionState(SessionStatus.IDLE)
            }
        }
    }

    private suspend fun makePrepared(id: String, track: Track): Prepared = withContext(Dispatchers.Default) {
        Prepared(
            id = id,
            track = track,
            calculator = TrackProgressCalculator(track).also { it.start(mutableSession.value.isRunning) },
            guidance = TrackGuidanceCalculator(track),
            arrival = ArrivalTimeEstimator(),
            maximumSpeed = SessionMaximumSpeed(elapsedMillis())
        )
    }

    private fun updateLocationDemand() {
        // Location is needed while the screen is visible or an active session has the service
        // attached.
        val required = screenVisible || (serviceAttached && mutableSession.value.status == SessionStatus.ACTIVE)
        // Calls start or stop only when demand changes.
        if (required == locationRequested) return
        locationRequested = required
        if (required) locationProvider.start() else locationProvider.stop()
    }

    private data class Prepared(
        val id: String?,
        val track: Track,
        val calculator: TrackProgressCalculator,
        val guidance: TrackGuidanceCalculator,
        val arrival: ArrivalTimeEstimator,
        val maximumSpeed: SessionMaximumSpeed
    )
}
