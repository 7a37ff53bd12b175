/*
 * Saves and restores the map appearance as a string in the navigation_map preferences file, which
 * MapOrientationPreferences also uses under a different key; an unknown value loads as LIGHT.
 */
package com.galvitra.data.settings

import android.content.Context
import com.galvitra.domain.model.MapAppearance
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists the chosen appearance with an explicit commit. */
class MapAppearancePreferences(context: Context) {
    private val application = context.applicationContext
    private val preferences by lazy { application.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    suspend fun load(): MapAppearance = withContext(Dispatchers.IO) {
        val storedValue = preferences.all[key] as? String
        MapAppearance.entries.firstOrNull { it.preferenceValue == storedValue }
            ?: MapAppearance.LIGHT
    }

    suspend fun save(appearance: MapAppearance) = withContext(Dispatchers.IO) {
        // commit() writes to disk before returning, so a false result is turned into an
        // IOException for the caller.
        val stored = preferences.edit().putString(key, appearance.preferenceValue).commit()
        if (!stored) throw IOException("Impossibile salvare l’aspetto della mappa.")
    }

    private companion object {
        const val fileName = "navigation_map"
        const val key = "appearance"
    }
}
