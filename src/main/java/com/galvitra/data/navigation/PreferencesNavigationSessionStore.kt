/*
 * Keeps at most one navigation session in a private preferences file, as four string keys, and
 * does every read and write on the IO dispatcher. load rebuilds a session only when a non-blank
 * track id or any recording id is stored. save and clear write with commit and throw IOException
 * when the write reports failure.
 */
package com.galvitra.data.navigation

import android.content.Context
import android.content.SharedPreferences
import com.galvitra.domain.model.ActivityMode
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreferencesNavigationSessionStore(context: Context) : NavigationSessionStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("navigation_session", Context.MODE_PRIVATE)

    override suspend fun load(): SavedNavigationSession? = withContext(Dispatchers.IO) {
        val trackId = preferences.getString(KEY_TRACK_ID, null)
            ?.takeIf(String::isNotBlank)
        val recordingId = preferences.getString(KEY_RECORDING_ID, null)
        if (trackId == null && recordingId == null) {
            return@withContext null
        }
        SavedNavigationSession(
            trackId = trackId,
            recordingId = recordingId,
            title = preferences.getString(KEY_TITLE, "Traccia GPX")
                ?: "Traccia GPX",
            mode = ActivityMode.restored(preferences.getString(KEY_MODE, null), trackId)
        )
    }

    override suspend fun save(session: SavedNavigationSession) = withContext(Dispatchers.IO) {
        val written = preferences.edit()
            .putString(KEY_TRACK_ID, session.trackId)
            .putString(KEY_RECORDING_ID, session.recordingId)
            .putString(KEY_TITLE, session.title)
            .putString(KEY_MODE, session.mode.name)
            .commit()
        if (!written) throw IOException("Impossibile salvare la sessione di navigazione.")
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        // Removes every key in this preferences file, not only the four session keys.
        if (!preferences.edit().clear().commit()) {
            throw IOException("Impossibile chiudere la sessione salvata.")
        }
    }

    private companion object {
        const val KEY_TRACK_ID = "track_id"
        const val KEY_RECORDING_ID = "recording_id"
        const val KEY_TITLE = "title"
        const val KEY_MODE = "activity_mode"
    }
}
