/*
 * Builds the app's shared objects lazily on first access. The single Room database is shared by
 * gpxRepository and recordingRepository, and navigationController pulls in both, so first touching
 * the controller also opens the database. The properties are open, so a subclass can override any
 * of them with its own instance.
 */
package com.galvitra

import android.app.Application
import android.os.SystemClock
import androidx.room.Room
import com.galvitra.data.database.NavigatorDatabase
import com.galvitra.data.gpx.LocalGpxRepository
import com.galvitra.data.maps.OfflineMapRepository
import com.galvitra.data.navigation.PreferencesNavigationSessionStore
import com.galvitra.data.navigation.RecordingRepository
import com.galvitra.location.AndroidLocationProvider
import com.galvitra.navigation.NavigationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class NavigatorApplication : Application() {
    private val database: NavigatorDatabase by lazy {
        // No manual migrations are registered here, so schema upgrades rely only on the auto
        // migrations declared on NavigatorDatabase.
        Room.databaseBuilder(
            context = this,
            klass = NavigatorDatabase::class.java,
            name = "gpx-catalog.db",
        )
            .build()
    }
    open val gpxRepository: LocalGpxRepository by lazy { LocalGpxRepository(this, database) }
    open val recordingRepository: RecordingRepository by lazy { RecordingRepository(database) }
    open val offlineMapRepository: OfflineMapRepository by lazy { OfflineMapRepository(this) }
    open val navigationController: NavigationController by lazy {
        NavigationController(
            repository = gpxRepository,
            locationProvider = AndroidLocationProvider(this),
            store = PreferencesNavigationSessionStore(this),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            elapsedMillis = SystemClock::elapsedRealtime,
            recordings = recordingRepository,
        )
    }
}
