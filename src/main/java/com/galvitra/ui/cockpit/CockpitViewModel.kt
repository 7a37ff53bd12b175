/*
 * Builds cockpit screen state from the navigation controller's flows using two coroutines. One
 * mirrors session, recording and location while either is in cockpit mode. The other ticks
 * elapsedMillis each second while the cockpit recording runs. Both write one MutableStateFlow, so
 * the mirror copies the current state to keep elapsedMillis.
 */
package com.galvitra.ui.cockpit

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.domain.model.ActivityMode
import com.galvitra.navigation.NavigationService
import com.galvitra.navigation.NavigationSessionState
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.navigation.RecordingElapsedClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class CockpitViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast means this view model works only under NavigatorApplication, and any other
     * Application throws at construction.
     */
    private val controller = (application as NavigatorApplication).navigationController
    private val mutableState = MutableStateFlow(CockpitUiState())
    private val clock = RecordingElapsedClock()
    val state: StateFlow<CockpitUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            combine(controller.data, controller.session, controller.recording) { data, session, recording -> Triple(data, session, recording) }
                .collect { (data, session, recording) ->
                    if (session.mode != ActivityMode.COCKPIT && recording.mode != ActivityMode.COCKPIT) {
                        // Outside cockpit mode the state is rebuilt from defaults, so recording,
                        // location and elapsed time are dropped instead of lingering.
                        mutableState.value = CockpitUiState(session = session); return@collect
                    }
                    mutableState.update { it.copy(session = session, recording = recording, location = data.location) }
                }
        }
        viewModelScope.launch {
            // distinctUntilChanged restarts the timer only when id, start time or the running flag
            // changes, and collectLatest cancels the old loop. A stopped recording that still has
            // an id keeps its clock and only hides the elapsed time.
            combine(controller.session, controller.recording) { session, recording ->
                Triple(recording.id, recording.startedAtMillis, session.mode == ActivityMode.COCKPIT && session.status == SessionStatus.ACTIVE && recording.id != null && session.recordingId == recording.id)
            }.distinctUntilChanged().collectLatest { (id, startedAt, running) ->
                if (id == null || !running) { if (id == null) clock.clear(); mutableState.update { it.copy(elapsedMillis = null) }; return@collectLatest }
                // Tick the elapsed time once per second while the cockpit recording is active
                while (true) { mutableState.update { it.copy(elapsedMillis = clock.elapsedMillis(id, startedAt, System.currentTimeMillis(), SystemClock.elapsedRealtime())) }; delay(1_000) }
            }
        }
    }

    fun hasLocationPermission(): Boolean = controller.hasLocationPermission()
    /**
     * Hiding is always forwarded, but showing is forwarded only while the session is in cockpit
     * mode.
     */
    fun setVisible(visible: Boolean) { if (!visible || controller.session.value.mode == ActivityMode.COCKPIT) controller.setScreenVisible(visible) }
    fun retryLocation() = controller.retryLocation()
    /**
     * Returns false without requesting a stop unless the session is in cockpit mode.
     */
    fun stop(): Boolean = controller.session.value.mode == ActivityMode.COCKPIT && NavigationService.requestStop(getApplication())
}
