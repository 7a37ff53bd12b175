/*
 * Applies the display settings to an activity while it is at least STARTED. It keeps the screen on
 * and maps the stored orientation to a requested orientation. repeatOnLifecycle cancels the block
 * when the activity drops below STARTED, and the finally clause then clears the keep-screen-on
 * flag. The returned Job lets the caller stop the binding early.
 */
package com.galvitra.ui.settings

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galvitra.domain.model.ScreenOrientation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

fun ComponentActivity.bindDisplaySettings(
    settings: StateFlow<DisplaySettingsUiState>
): Job = lifecycleScope.launch {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            settings.collect { persisted ->
                val requested = when (persisted.settings?.orientation) {
                    ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                // Only setting a changed value avoids asking the window to re-apply the same
                // orientation on every emission.
                if (requestedOrientation != requested) requestedOrientation = requested
            }
        } finally {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
