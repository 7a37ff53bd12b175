/*
 * Stores one map zoom level in private shared preferences, reading and writing on the IO
 * dispatcher; values outside 0..24 are dropped on load and rejected on save.
 */
package com.galvitra.data.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class MapZoomPreferences(context: Context) {
    private val application = context.applicationContext
    private val preferences: SharedPreferences by lazy {
        application.getSharedPreferences("navigation_map", Context.MODE_PRIVATE)
    }

    suspend fun load(): Double? = withContext(Dispatchers.IO) {
        // The safe cast yields null, not an exception, when the key holds a non-Float value.
        val value = preferences.all[KEY_USER_ZOOM] as? Float
        value?.toDouble()?.takeIf { it.isFinite() && it in MIN_ZOOM..MAX_ZOOM }
    }

    suspend fun save(zoom: Double) {
        withContext(Dispatchers.IO) {
            require(zoom.isFinite() && zoom in MIN_ZOOM..MAX_ZOOM)
            // commit writes synchronously; a false result becomes an IOException.
            if (!preferences.edit().putFloat(KEY_USER_ZOOM, zoom.toFloat()).commit()) {
                throw IOException("Impossibile salvare lo zoom della mappa.")
            }
        }
    }

    private companion object {
        const val KEY_USER_ZOOM = "user_zoom"
        const val MIN_ZOOM = 0.0
        const val MAX_ZOOM = 24.0
    }
}
