/*
 * Exposes the navigation controller's recording and session flows to the UI and runs the user's
 * save-or-discard choice for a finished recording. A call to finish marks the state busy, then a
 * coroutine either saves or discards through the controller. On success it publishes the saved
 * result and bumps a dashboard request counter, which the UI clears with dashboardShown after it
 * has acted on it.
 */
package com.galvitra.ui.components

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvitra.NavigatorApplication
import com.galvitra.navigation.NavigationSessionState
import com.galvitra.navigation.RecordingState
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecordingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the app's Application class is not NavigatorApplication.
     */
    private val controller = (application as NavigatorApplication).navigationController
    val recording: StateFlow<RecordingState> = controller.recording
    val session: StateFlow<NavigationSessionState> = controller.session
    private val mutableState = MutableStateFlow(RecordingDecisionState())
    internal val state = mutableState.asStateFlow()

    fun dashboardShown() {
        // Zero means no pending request, so the UI reacts only to a fresh increment.
        mutableState.value = mutableState.value.copy(dashboardRequest = 0)
    }

    fun finish(save: Boolean) {
        // Ignores repeat taps while a save or discard is still running.
        if (mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                // Discarding yields no saved track.
                val saved = if (save) controller.saveRecording() else null.also {
                    controller.discardRecording()
                }
                // Builds a new state instead of copying, so fields other than saved and
                // dashboardRequest go back to their constructor defaults; a counter at 0 becomes
                // 1.
                mutableState.value = RecordingDecisionState(
                    saved = saved,
                    dashboardRequest = mutableState.value.dashboardRequest + 1,
                )
            } catch (error: IOException) {
                // Only IOException is caught: busy is cleared so the user can retry, saved and the
                // counter are kept, and a fixed Italian text is used when the exception has no
                // message.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    error = error.message ?: "Salvataggio non riuscito.",
                )
            }
        }
    }
}
