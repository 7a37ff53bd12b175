package com.galvitra.ui.theme

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galvitra.data.settings.AppThemePreferences
import com.galvitra.domain.model.AppTheme

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ViewModel for the theme switcher, backed by [AppThemePreferences] via an [AndroidViewModel].
 * The stored theme is loaded asynchronously on creation, unless a theme was selected first. Writes
 * are serialized by a mutex, and a failed write marks the state as failed only if no newer
 * selection was made.
 */
class ThemeViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = AppThemePreferences(application)
    private val writeMutex = Mutex()
    // Counts selections, so a late load or a stale failed save can tell a newer choice was made.
    private var selections = 0

    private val mutableState = MutableStateFlow(ThemeUiState())
    val state: StateFlow<ThemeUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            val theme = preferences.load()
            if (selections == 0) mutableState.value = ThemeUiState(theme = theme)
        }
    }

    /**
     * Selects [theme], applies it immediately, then persists it under the write mutex. Selecting
     * the current theme again is ignored unless its last save failed, in which case it is retried.
     */
    fun select(theme: AppTheme) {
        if (mutableState.value.theme == theme && !mutableState.value.saveFailed) return
        // Apply before saving so the UI changes at once; clearing saveFailed lets a retry start
        // clean.
        mutableState.update { it.copy(theme = theme, saveFailed = false) }
        val selection = ++selections
        viewModelScope.launch {
            // Saves never overlap, so a slow earlier write cannot interleave with a later one.
            writeMutex.withLock {
                try {
                    // Only IOException is caught here.
                    preferences.save(theme)
                } catch (e: IOException) {
                    // Only flag the failure if no newer selection was made; a newer selection has
                    // cleared the flag and reports its own save.
                    mutableState.update { current ->
                        if (selection == selections) current.copy(saveFailed = true) else current
                    }
                }
            }
        }
    }
}
