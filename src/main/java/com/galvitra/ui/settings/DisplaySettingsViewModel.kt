/*
 * Loads display settings once and exposes them to the screen as a StateFlow. User changes go
 * through select, which shows the new settings at once and then saves them in the background.
 * Saves run one at a time under a mutex. A failed save sets saveFailed only if the failed settings
 * are still the ones on screen, and retrySave writes the current settings again.
 */
package com.galvitra.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvitra.data.settings.DisplaySettingsPreferences
import com.galvitra.domain.model.DisplaySettings
import com.galvitra.domain.model.ScreenOrientation
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DisplaySettingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val preferences = DisplaySettingsPreferences(application)
    /**
     * Lets only one preferences.save run at a time, so two quick selections never write at the
     * same moment.
     */
    private val writes = Mutex()
    private val mutableState = MutableStateFlow(DisplaySettingsUiState())
    val state: StateFlow<DisplaySettingsUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Replaces the whole state; until this runs, settings is null.
            mutableState.value = DisplaySettingsUiState(settings = preferences.load())
        }
    }

    fun setOrientation(orientation: ScreenOrientation) {
        // Changes made before loading finishes are dropped, because there is nothing to copy yet.
        val settings = state.value.settings ?: return
        select(settings.copy(orientation = orientation))
    }

    fun retrySave() {
        state.value.settings?.let { select(it) }
    }

    private fun select(settings: DisplaySettings) {
        // Building a new state also clears saveFailed, so a retry or new choice hides the old
        // error.
        mutableState.value = DisplaySettingsUiState(settings = settings)
        viewModelScope.launch {
            writes.withLock {
                try {
                    preferences.save(settings)
                } catch (_: IOException) {
                    mutableState.update { current ->
                        if (current.settings == settings) {
                            current.copy(saveFailed = true)
                        } else {
                            current
                        }
                    }
                }
            }
        }
    }
}
