/*
 * Saves and restores the map orientation as a string in the navigation_map file it shares with
 * MapAppearancePreferences, defaulting to NORTH_UP when the stored value matches no entry.
 */
package com.galvitra.data.settings

import android.content.Context
import com.galvitra.domain.model.MapOrientation
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists the map orientation with an explicit commit. */
class MapOrientationPreferences(context: Context) {
    private val application = context.applicationContext
    /**
     * The file is opened lazily, so it is first touched inside load or save, already on the IO
     * dispatcher.
     */
    private val preferences by lazy { application.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    suspend fun load(): MapOrientation = withContext(Dispatchers.IO) {
        val storedValue = preferences.all[key] as? String
        MapOrientation.entries.firstOrNull { it.preferenceValue == storedValue }
            ?: MapOrientation.NORTH_UP
    }

    suspend fun save(orientation: MapOrientation) = withContext(Dispatchers.IO) {
        val stored = preferences.edit().putString(key, orientation.preferenceValue).commit()
        if (!stored) throw IOException("Impossibile salvare l’orientamento della mappa.")
    }

    private companion object {
        const val fileName = "navigation_map"
        /**
         * This key must differ from MapAppearancePreferences' key, because both classes write to
         * the same file.
         */
        const val key = "orientation"
    }
}
