/*
 * Runs one navigation or GPX recording session: it restores the saved state when built, starts and
 * stops sessions under one mutex, and publishes the session state, per-fix navigation data and
 * recording state as StateFlows. One collector waits for restoration, then combines location, the
 * prepared track and the session into progress, off-track deviation, guidance, arrival and maximum
 * speed. A second collector appends recorded points under recordingLock while the session is
 * ACTIVE and has a recording id. Public suspend operations join restoration first and run under
 * operations, and their persistence steps sit in NonCancellable blocks so the store, the journal
 * and the in-memory state change together.
 */
package com.galvitra.navigation

import com.galvitra.data.database.RecordingEntity
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.data.gpx.ImportedGpx
import com.galvitra.data.gpx.LocalGpxRepository
import com.galvitra.data.navigation.NavigationSessionStore
import com.galvitra.data.navigation.RecordingRepository
import com.galvitra.data.navigation.SavedNavigationSession
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.normalizedRecordingName
import com.galvitra.location.LocationProvider
import com.galvitra.location.LocationState
import com.galvitra.location.LocationStatus
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * elapsedMillis must be on the same millisecond base as a fix's elapsedRealtimeNanos divided by
 * one million, because freshness compares the two; wallMillis stamps recording start and stop
 * times. When recordings is null, restoration skips recordings and any new recording is refused at
 * start.
 */
class NavigationController(
    private val repository: LocalGpxRepository,
    private val locationProvider: LocationProvider,
    private val store: NavigationSessionStore,
    private val scope: CoroutineScope,
    private val elapsedMillis: () -> Long,
    private val wallMillis: () -> Long = { System.currentTimeMillis() },
    private val recordings: RecordingRepository? = null
) {
    // Session status, track id, title, recording id, mode and error. Start, stop, save, discard
    // and detach write it, and both collectors read it.
    private val mutableSession = MutableStateFlow(NavigationSessionState())
    val session: StateFlow<NavigationSessionState> = mutableSession.asStateFlow()

    // Per-fix navigation output. clearTrack resets it but keeps the last location.
    private val mutableData = MutableStateFlow(NavigationData())
    val data: StateFlow<NavigationData> = mutableData.asStateFlow()

    // The track prepared for the running navigation, or null. The navigation collector uses it
    // only when its id equals the session's trackId.
    private val prepared = MutableStateFlow<Prepared?>(null)
    // Serialises prepareMap, startSession, stopSession, saveRecording and discardRecording, so
    // their checks and state changes never interleave.
    private val operations = Mutex()
    // These three flags hold no lock. updateLocationDemand derives locationRequested from the
    // first two and the session status.
    private var screenVisible = false
    private var serviceAttached = false
    private var locationRequested = false
    // Off-track state across fixes. It is reset when the prepared instance changes or when there
    // is no track or no active fix.
    private val monitor = OffTrackMonitor()
    // Guards the accumulator and journal writes shared by the recording collector, startSession
    // and stopSession.
    private val recordingLock = Mutex()
    private val accumulator = RecordingAccumulator()
    private val mutableRecording = MutableStateFlow(RecordingState())
    val recording: StateFlow<RecordingState> = mutableRecording.asStateFlow()
    // Maximum speed for sessions without a prepared track. startSession recreates it with the
    // session start time.
    private var freeMaximum = SessionMaximumSpeed(elapsedMillis())
    // Every public suspend operation and the navigation collector join this job, so none of them
    // acts on the default idle state before the saved state is loaded.
    private val restoration: Job

    init {
        // An unreadable store leaves the session idle with the error instead of crashing.
        restoration = scope.launch {
            try {
                val saved = store.load()
                // A current recording in the repository has its points reloaded into the
                // accumulator on Dispatchers.Default, and the published state keeps its pending
                // flag.
                val recording = recordings?.current()?.also { value ->
                    val points = recordings!!.points(value.id)
                    withContext(Dispatchers.Default) { restoreAccumulator(value, points) }
                    mutableRecording.value = accumulator.state.copy(pending = value.pending)
                }
                // Precedence: a pending recording (finished, awaiting save or discard) leaves the
                // session idle; a live recording resumes as INTERRUPTED even without a saved
                // session; otherwise the saved session is used. Example: a saved session with
                // recordingId set while current() returns null falls to else, so the store is
                // cleared and the session goes IDLE.
                val restored = when {
                    recording?.pending == true -> NavigationSessionState(SessionStatus.IDLE)
                    recording != null -> NavigationSessionState(SessionStatus.INTERRUPTED, recording.sourceTrackId, recording.title, recordingId = recording.id, mode = ActivityMode.restored(recording.activityMode, recording.sourceTrackId))
                    saved == null -> NavigationSessionState(SessionStatus.IDLE)
                    saved.recordingId == null -> NavigationSessionState(SessionStatus.INTERRUPTED, saved.trackId, saved.title, mode = saved.mode)
                    else -> {
                        store.clear()
                        NavigationSessionState(SessionStatus.IDLE)
                    }
                }
                // Keeps any error reported through reportError while loading ran.
                mutableSession.update { restored.copy(error = it.error) }
            } catch (error: IOException) {
                mutableSession.value = NavigationSessionState(SessionStatus.IDLE, error = error.message)
            }
        }

        scope.launch {
            restoration.join()
            // Holds the previously seen Prepared across collectLatest calls, so the monitor resets
            // only when the track instance changes.
            val previousPrepared = Ref.ObjectRef<Prepared?>()
            // collectLatest cancels a running update, including its expiry delay, whenever
            // location, track or session emits again.
            locationTrackSessionTriple(locationProvider.state, prepared, mutableSession)
                .collectLatest { (location, track, state) ->
                    updateNavigationState(Triple(location, track?.takeIf { it.id == state.trackId }, state), previousPrepared)
                }
        }

        scope.launch {
            // Plain collect, so a newer fix waits for the running append instead of cancelling it.
            locationSessionPair(locationProvider.state, mutableSession).collect(RecordingCollector(this@NavigationController))
        }
    }

    fun hasLocationPermission(): Boolean = locationProvider.hasPermission()

    // When location was already requested, updateLocationDemand returns without calling start, so
    // start is called again here when the screen becomes visible. When it was not requested,
    // updateLocationDemand starts it itself.
    fun setScreenVisible(visible: Boolean) {
        val wasRequested = locationRequested
        screenVisible = visible
        updateLocationDemand()
        if (visible && wasRequested) locationProvider.start()
    }

    fun retryLocation() {
        // Only restarts updates that are currently demanded; stop followed by start forces a fresh
        // request.
        if (!locationRequested) return
        locationProvider.stop()
        locationProvider.start()
    }

    // startSession refuses to start unless this flag is set.
    fun attachService() { serviceAttached = true }

    // A running session becomes INTERRUPTED rather than IDLE, and the store is left as is, so it
    // can be resumed. The track pin is released, the segment is broken so a resume does not join
    // points across the gap, and demand drops because the status is no longer ACTIVE.
    fun detachService() {
        serviceAttached = false
        mutableSession.value.takeIf { it.isRunning }?.let { active ->
            active.trackId?.let(repository::releaseNavigationTrack)
            mutableSession.value = active.copy(status = SessionStatus.INTERRUPTED)
            accumulator.breakSegment()
            mutableRecording.update { it.copy(active = false) }
        }
        updateLocationDemand()
    }

    /** Shows an error message on the current session. */
    fun reportError(message: String) {
        mutableSession.update { it.copy(error = message) }
    }

    // Clears a stale prepared track and its data only when no session is running, so an active
    // navigation keeps its map.
    suspend fun prepareMap() {
        restoration.join()
        operations.withLock { if (!mutableSession.value.isRunning) clearTrack() }
    }

    private fun clearTrack() {
        prepared.value = null
        mutableData.update { NavigationData(location = it.location) }
    }

    // Checks run in order and each throws IOException. A call for the session already ACTIVE with
    // the same track and mode returns without changes.
    suspend fun startSession(id: String?, record: Boolean = false, recordingName: String? = null, mode: ActivityMode = ActivityMode.forTrack(id)) {
        restoration.join()
        operations.withLock {
            val current = mutableSession.value
            // NAVIGATION mode requires a track id, and every other mode requires none.
            if ((mode == ActivityMode.NAVIGATION) != (id != null)) throw IOException("Attività non compatibile con la traccia richiesta.")
            if (current.status == SessionStatus.ACTIVE && current.trackId == id && current.mode == mode) return
            if (current.isRunning) throw IOException("Una navigazione è già attiva.")
            // An interrupted session can only be resumed with the same mode and track.
            if (current.status == SessionStatus.INTERRUPTED && (current.mode != mode || current.trackId != id)) {
                throw IOException("Riprendi o termina l’attività precedente prima di iniziarne un’altra.")
            }
            if (!serviceAttached) throw IOException("Servizio di navigazione non disponibile.")
            if (!hasLocationPermission()) throw IOException("Concedi il permesso di posizione per avviare la navigazione.")
            // Example: an INTERRUPTED session with trackId "t", recordingId "r" and pending false,
            // called with id "t", gives resumeId "r". shouldRecord then becomes true even when
            // record is false.
            val resumeId = current.recordingId?.takeIf { current.trackId == id && !mutableRecording.value.pending }
            val shouldRecord = record || resumeId != null || mode == ActivityMode.COCKPIT
            if (shouldRecord && !locationProvider.hasPrecisePermission()) throw IOException("Concedi la posizione precisa per registrare il GPX.")
            if (id == null && !shouldRecord) throw IOException("Seleziona una traccia o avvia Registrazione libera.")
            // Any leftover recording, pending or not, blocks starting unless that recording is
            // being resumed.
            if (mutableRecording.value.id != null && resumeId == null) throw IOException("Salva o scarta la registrazione precedente prima di iniziare.")
            // Published before loading so the recording collector appends nothing during startup.
            mutableSession.value = NavigationSessionState(SessionStatus.STARTING, id, mode = mode)
            // Once committed is true, a later exception no longer rolls back the pin, the
            // recording or the store.
            var committed = false
            var createdRecordingId: String? = null
            try {
                var gpx: ImportedGpx? = null
                var track: Track? = null
                var initialPrepared: Prepared? = null
                if (id != null) {
                    // When the pin or the load yields null, the session still starts, but
                    // initialPrepared stays null.
                    gpx = repository.pinNavigationTrack(id)
                    track = gpx?.let { repository.loadTrack(it) }
                    initialPrepared = track?.let { makePrepared(id, it) }
                }
                // A requested name is used only for a new recording without a track.
                val requestedName = if (id == null && shouldRecord && resumeId == null) normalizedRecordingName(recordingName) else null
                // Title fallback: non-blank track name, GPX display name, resumed title, requested
                // name, then a default that depends on the mode.
                val title = track?.name?.takeIf { it.isNotBlank() }
                    ?: gpx?.displayName
                    ?: resumeId?.let { current.title }
                    ?: requestedName
                    ?: if (mode == ActivityMode.COCKPIT) "Cockpit" else "Registrazione libera"
                // Last cancellation point. The commit block after it always runs to completion.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) {
                    // Holding recordingLock keeps the recording collector from appending between
                    // accumulator reset, store save and status change.
                    recordingLock.withLock {
                        var recordingId = resumeId
                        if (recordingId == null && shouldRecord) {
                            val target = recordings ?: throw IOException("Archivio registrazioni non disponibile.")
                            val active = target.start(id, title, wallMillis(), requestedName, mode)
                            createdRecordingId = active.id
                            // A new recording starts the accumulator empty, with the new id and
                            // start time.
                            accumulator.restore(active.id, active.startedAtMillis, emptyList(), mode, title, trackId = id)
                            recordingId = active.id
                        }
                        store.save(SavedNavigationSession(id, title, recordingId, mode))
                        val startedAt = elapsedMillis()
                        // Both speed trackers and the accumulator session share the same start
                        // time.
                        prepared.value = initialPrepared?.copy(maximumSpeed = SessionMaximumSpeed(startedAt))
                        freeMaximum = SessionMaximumSpeed(startedAt)
                        accumulator.beginSession(startedAt)
                        mutableRecording.value = if (recordingId == null) RecordingState() else accumulator.state.copy(active = serviceAttached)
                        mutableData.update { it.copy(guidance = TrackGuidance()) }
                        // The service can detach while startup is suspended, so serviceAttached is
                        // read again and the session becomes INTERRUPTED when it is false.
                        mutableSession.value = NavigationSessionState(if (serviceAttached) SessionStatus.ACTIVE else SessionStatus.INTERRUPTED, id, title, recordingId = recordingId, mode = mode)
                        // Without the service the session stays interrupted, so the track pin is released.
                        if (!serviceAttached) id?.let(repository::releaseNavigationTrack)
                        updateLocationDemand()
                        committed = true
                    }
                }
            } catch (error: Exception) {
                // Rollback releases the pin, discards a recording created here, clears the store
                // and restores the previous session with the error. A cancellation keeps the
                // previous error, and the exception is rethrown in every case.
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
        // The previous session and last fix are captured before the status drops to IDLE, because
        // the final point depends on them.
        val previous = mutableSession.value
        val location = locationProvider.state.value
        val stoppedAtMillis = wallMillis()
        previous.trackId?.let(repository::releaseNavigationTrack)
        // Going IDLE first makes the recording collector return early, so only this method writes
        // the final point.
        mutableSession.value = NavigationSessionState(SessionStatus.IDLE)
        updateLocationDemand()
        try {
            recordingLock.withLock {
                val id = mutableRecording.value.id
                if (id != null) {
                    // A final point is written only when the session was ACTIVE, the recording is
                    // not pending, the fix is active and no append has failed.
                    val final = previous.takeIf {
                        it.status == SessionStatus.ACTIVE && !mutableRecording.value.pending && location.status == LocationStatus.ACTIVE && mutableRecording.value.error == null
                    }?.let {
                        accumulator.candidate(id, location.point, location.precise, elapsedMillis(), wallMillis())
                    }
                    var finalWriteError: IOException? = null
                    // A failed final append is recorded as the recording error, but finish still
                    // runs so the recording becomes pending.
                    if (final != null) try {
                        recordings!!.append(final)
                        accumulator.commit(final)
                        mutableRecording.value = accumulator.state
                    } catch (error: IOException) {
                        finalWriteError = error
                    }
                    finalWriteError?.let { error -> mutableRecording.update { it.copy(error = error.message) } }
                    recordings!!.finish(id, stoppedAtMillis)
                    mutableRecording.update {
                        // endedAtMillis keeps an existing value and otherwise takes the stop time.
                        it.copy(active = false, pending = true, endedAtMillis = it.endedAtMillis ?: stoppedAtMillis)
                    }
                }
            }
            // The store is cleared only after the recording is finished. An IOException from
            // finish or clear skips this and leaves the session INTERRUPTED.
            store.clear()
            clearTrack()
        } catch (error: IOException) {
            // Keep the real running state recoverable; the screen receives the error
            // without an in-memory clear that would make the saved session disappear.
            mutableSession.value = previous.copy(
                status = SessionStatus.INTERRUPTED,
                error = error.message ?: "Impossibile chiudere la sessione salvata."
            )
            mutableRecording.update { it.copy(active = false) }
        }
        }
        }
    }

    @Throws(IOException::class)
    suspend fun saveRecording(): ImportedGpx = operations.withLock {
        // Only a pending recording, one already stopped, can be saved.
        val id = mutableRecording.value.takeIf { it.pending }?.id ?: throw IOException("Nessuna registrazione da salvare.")
        // Same non-cancellable boundary as Stop.
        withContext(NonCancellable) {
            store.clear()
            // In-memory state resets only after saveRecording returns. If it throws, the store is
            // already cleared but the recording stays pending.
            repository.saveRecording(id).also { mutableRecording.value = RecordingState(); mutableSession.value = NavigationSessionState(SessionStatus.IDLE) }
        }
    }

    @Throws(IOException::class)
    suspend fun discardRecording() {
        operations.withLock {
            // Like saving, discarding requires a pending recording.
            val id = mutableRecording.value.takeIf { it.pending }?.id ?: throw IOException("Nessuna registrazione da scartare.")
            withContext(NonCancellable) {
                store.clear()
                recordings!!.discard(id)
                mutableRecording.value = RecordingState()
                mutableSession.value = NavigationSessionState(SessionStatus.IDLE)
            }
        }
    }

    // Builds the per-track progress, guidance and arrival calculators on Dispatchers.Default, with
    // a maximum-speed tracker started now.
    private suspend fun makePrepared(id: String, track: Track): Prepared = withContext(Dispatchers.Default) {
        Prepared(
            id = id,
            track = track,
            calculator = TrackProgressCalculator(track),
            guidance = TrackGuidanceCalculator(track),
            arrival = ArrivalTimeEstimator(track),
            maximumSpeed = SessionMaximumSpeed(elapsedMillis())
        )
    }

    // Computes one navigation snapshot, then waits for the fix to expire. Because it runs under
    // collectLatest, a new emission cancels the wait.
    private suspend fun updateNavigationState(
        triple: Triple<LocationState, Prepared?, NavigationSessionState>,
        previousPrepared: Ref.ObjectRef<Prepared?>,
    ) {
        val (location, track, session) = triple
        val currentTime = elapsedMillis()
        val point = location.point
        // Fix time in milliseconds. Without a point, the current time is used so the age checks
        // below stay defined.
        val pointTime = point?.elapsedRealtimeNanos?.div(1_000_000L) ?: currentTime
        // Example: currentTime 50_000 and a fix at 42_000_000_000 ns give pointTime 42_000 and an
        // age of 8_000 ms, which is fresh. An age over 10_000 ms, or a fix time in the future, is
        // not fresh.
        val fresh = location.status == LocationStatus.ACTIVE &&
            point != null &&
            pointTime >= 0L &&
            pointTime <= currentTime &&
            currentTime - pointTime <= 10_000L
        val progress = withContext(Dispatchers.Default) { trackProgressOf(track, point, fresh) }
        // Compares identity, so a new Prepared for the same track still resets the monitor.
        if (track !== previousPrepared.element) {
            monitor.reset()
            previousPrepared.element = track
        }
        // Deviation needs a track and an active fix, but not a fresh one; the monitor gets both
        // the fix time and the current time.
        val deviation = if (track != null && point != null && location.status == LocationStatus.ACTIVE) {
            monitor.update(progress?.distanceFromTrackMeters, point.accuracyMeters, pointTime, currentTime)
        } else {
            monitor.reset()
        }
        // Guidance needs a fresh fix; otherwise it is empty.
        val guidance = if (fresh) {
            track?.guidance?.update(progress, point, deviation) ?: TrackGuidance()
        } else {
            TrackGuidance()
        }
        // Arrival is estimated only for an ACTIVE session with a track. A stale fix gives
        // WAITING_FOR_GPS, and any other state resets the estimator.
        val arrival = when {
            track != null && session.status == SessionStatus.ACTIVE -> if (fresh) {
                track.arrival.update(progress, point, deviation, guidance, currentTime, wallMillis())
            } else {
                track.arrival.unavailable(ArrivalStatus.WAITING_FOR_GPS, currentTime)
            }
            else -> {
                track?.arrival?.reset()
                ArrivalEstimate()
            }
        }
        // A stale fix passes null so the maximum is not raised. Outside ACTIVE, both trackers
        // reset and no maximum is published.
        val maximumSpeed = if (session.status == SessionStatus.ACTIVE) {
            (track?.maximumSpeed ?: freeMaximum).update(if (fresh) point else null, currentTime)
        } else {
            track?.maximumSpeed?.reset()
            freeMaximum.reset()
            null
        }
        mutableData.update { current ->
            current.copy(
                track = track?.track,
                trackId = track?.id,
                location = location,
                progress = progress,
                offTrack = deviation,
                guidance = guidance,
                arrival = arrival,
                maximumSpeedMetersPerSecond = maximumSpeed,
            )
        }
        // Example: a fix at 42_000 read at 50_000 delays 2_001 ms. When the wait ends without a
        // new emission, the published data marks the location UNAVAILABLE while the provider's
        // state is untouched.
        if (point != null && location.status == LocationStatus.ACTIVE) {
            // Wait until the fix is older than its maximum age, then mark the location as expired.
            delay((pointTime + 10_000L + 1L) - elapsedMillis())
            // Invalidates the calculator's state, so the next fresh fix is matched without it.
            track?.calculator?.invalidate()
            val waitingArrival = if (session.status == SessionStatus.ACTIVE) {
                track?.arrival?.unavailable(ArrivalStatus.WAITING_FOR_GPS, elapsedMillis()) ?: ArrivalEstimate()
            } else {
                ArrivalEstimate()
            }
            mutableData.update { current ->
                current.copy(
                    location = LocationState(LocationStatus.UNAVAILABLE, precise = location.precise),
                    progress = progress?.copy(
                        matchStatus = TrackMatchStatus.UNAVAILABLE,
                        travelledDistanceMeters = null,
                        remainingDistanceMeters = null,
                        distanceFromTrackMeters = null,
                        matchedSegmentIndex = null,
                        travelDirection = TrackTravelDirection.UNKNOWN,
                    ),
                    offTrack = monitor.reset(),
                    guidance = TrackGuidance(),
                    arrival = waitingArrival,
                )
            }
        }
    }

    /**
     * Track progress for a fix; a fix that is not fresh is passed on as no
     * position. Returns null when there is no track or calculator.
     */
    private fun trackProgressOf(track: Prepared?, point: LocationPoint?, fresh: Boolean): TrackProgress? {
        val calculator = track?.calculator ?: return null
        return calculator.progress(if (fresh) point else null)
    }

    /**
     * Location × track × session fan-in for track progress.
     */
    private fun locationTrackSessionTriple(location: Flow<LocationState>, track: Flow<Prepared?>, session: Flow<NavigationSessionState>):
        Flow<Triple<LocationState, Prepared?, NavigationSessionState>> =
        combine(location, track, session, ::Triple)

    /**
     * Location × recording-session fan-in. Recording appends react to it.
     */
    private fun locationSessionPair(location: Flow<LocationState>, session: Flow<NavigationSessionState>):
        Flow<Pair<LocationState, NavigationSessionState>> = location.combine(session, ::Pair)

    /**
     * The append leg: fix → accumulator candidate → journal, under
     * [NavigationController.recordingLock].
     */
    private class RecordingCollector(
        private val controller: NavigationController,
    ) : FlowCollector<Pair<LocationState, NavigationSessionState>> {
        override suspend fun emit(value: Pair<LocationState, NavigationSessionState>) {
            // The session is read from the controller under the lock rather than from the pair, so
            // a stop that has already set IDLE is always seen.
            val (location, _) = value
            controller.recordingLock.lock()
            try {
                val recordingId = controller.mutableSession.value.recordingId
                if (controller.mutableSession.value.status != SessionStatus.ACTIVE ||
                    recordingId == null ||
                    controller.mutableRecording.value.error != null
                ) {
                    return
                }
                // A lost fix breaks the segment, so the next committed point starts a new one.
                if (location.status != LocationStatus.ACTIVE) {
                    controller.accumulator.breakSegment()
                    return
                }
                // The candidate is committed only after the append succeeds.
                val candidate = controller.accumulator.candidate(
                    recordingId,
                    location.point,
                    location.precise,
                    controller.elapsedMillis(),
                    controller.wallMillis(),
                ) ?: return
                try {
                    // NonCancellable, so the journal append and the accumulator commit are not
                    // split by cancellation.
                    withContext(NonCancellable) {
                        controller.appendCandidate(candidate)
                    }
                } catch (cause: IOException) {
                    // Append failed: break the segment so the next committed
                    // point does not span the gap, stop recording and publish
                    // the reason.
                    controller.accumulator.breakSegment()
                    controller.mutableRecording.update { it.copy(active = false, error = cause.message) }
                }
            } finally {
                controller.recordingLock.unlock()
            }
        }
    }

    /**
     * Appends a firm candidate and commits the accumulator; called under
     * [NavigationController.recordingLock]. Publishes the recording state
     * reflecting what the journal contains.
     *
     * If the append throws, the candidate is not committed.
     */
    private suspend fun appendCandidate(candidate: RecordingPointEntity) {
        recordings!!.append(candidate)
        accumulator.commit(candidate)
        // active follows the session status, so a non-active session publishes an inactive
        // recording.
        mutableRecording.value = accumulator.state.copy(
            active = mutableSession.value.status == SessionStatus.ACTIVE,
        )
    }

    // The mode is rebuilt from the stored activity mode and source track, and the end time is
    // restored with the points.
    private fun restoreAccumulator(draft: RecordingEntity, points: List<RecordingPointEntity>) {
        accumulator.restore(
            draft.id, draft.startedAtMillis, points,
            ActivityMode.restored(draft.activityMode, draft.sourceTrackId),
            draft.title, draft.endedAtMillis, draft.sourceTrackId,
        )
    }

    // Location is needed while the screen is visible, or while the service is attached and the
    // session is ACTIVE. Example: screen hidden, service attached, status ACTIVE gives true; start
    // is called only when this changes from false.
    private fun updateLocationDemand() {
        val required = screenVisible || (serviceAttached && mutableSession.value.status == SessionStatus.ACTIVE)
        if (required == locationRequested) return
        locationRequested = required
        if (required) locationProvider.start() else locationProvider.stop()
    }

    // One track's calculators and speed tracker. A session uses it only while id matches the
    // session's trackId.
    private data class Prepared(
        val id: String?,
        val track: Track,
        val calculator: TrackProgressCalculator,
        val guidance: TrackGuidanceCalculator,
        val arrival: ArrivalTimeEstimator,
        val maximumSpeed: SessionMaximumSpeed
    )
}
