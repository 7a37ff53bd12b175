/*
 * Stores the app theme as one string in a private SharedPreferences file and maps it back to an
 * AppTheme by preferenceValue, with both the read and the synchronous commit running on the IO
 * dispatcher.
 */
package com.galvitra.data.settings

import android.content.Context
import com.galvitra.domain.model.AppTheme
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists the theme choice with an explicit commit. */
class AppThemePreferences(context: Context) {
    private val application = context.applicationContext
    private val preferences by lazy { application.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    suspend fun load(): AppTheme = withContext(Dispatchers.IO) {
        // A missing key or a non-string value becomes null, matches no entry and falls back to
        // SOFT.
        val storedValue = preferences.all[key] as? String
        AppTheme.entries.firstOrNull { theme -> theme.preferenceValue == storedValue } ?: AppTheme.SOFT
    }

    suspend fun save(theme: AppTheme) = withContext(Dispatchers.IO) {
        val stored = preferences.edit()
            .putString(key, theme.preferenceValue)
            .commit()
        if (!stored) throw IOException("Impossibile salvare il tema.")
    }

    private companion object {
        const val fileName = "appearance"
        const val key = "theme"
    }
}
