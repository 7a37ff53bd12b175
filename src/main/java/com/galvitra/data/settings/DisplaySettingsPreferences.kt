/*
 * Persists the screen orientation inside DisplaySettings under one string key in a private
 * preferences file, loading and committing on the IO dispatcher and defaulting to AUTOMATIC when
 * nothing usable is stored.
 */
package com.galvitra.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.galvitra.domain.model.DisplaySettings
import com.galvitra.domain.model.ScreenOrientation
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DisplaySettingsPreferences(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    suspend fun load(): DisplaySettings = withContext(Dispatchers.IO) {
        // There is no String cast here: the raw value is compared by equality, so a missing or
        // differently typed value matches no entry and yields AUTOMATIC.
        val value = preferences.all[KEY_ORIENTATION]
        DisplaySettings(
            orientation = ScreenOrientation.entries.firstOrNull { it.preferenceValue == value }
                ?: ScreenOrientation.AUTOMATIC,
        )
    }

    suspend fun save(settings: DisplaySettings) = withContext(Dispatchers.IO) {
        val stored = preferences.edit()
            .putString(KEY_ORIENTATION, settings.orientation.preferenceValue)
            .commit()
        if (!stored) throw IOException("Impossibile salvare le impostazioni dello schermo.")
    }

    private companion object {
        const val fileName = "display_settings"
        const val KEY_ORIENTATION = "orientation"
    }
}
