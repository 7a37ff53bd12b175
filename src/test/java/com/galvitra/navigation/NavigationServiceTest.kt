/*
 * Checks how NavigationService is started and stopped from ImportGpxViewModel and from its
 * notification, using Robolectric's service and activity controllers. One test imports a two-point
 * route, asks the view model to start navigation, then builds the service from the intent the
 * application recorded and waits for an ACTIVE session. It inspects the foreground notification's
 * texts, its open intent and its single Stop action, and follows that action through
 * StopNavigationActivity back into the service. Two more cases expect an INTERRUPTED session to
 * end with no service started, and a denied permission to fail with an error message and no
 * service.
 */
package com.galvitra.navigation

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import com.galvitra.AppDriver
import com.galvitra.MainActivity
import com.galvitra.NavigatorApplication
import com.galvitra.data.navigation.PreferencesNavigationSessionStore
import com.galvitra.data.navigation.SavedNavigationSession
import com.galvitra.ui.importgpx.ImportGpxViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NavigationService started and stopped the way ImportGpxViewModel and the notification do it. */
@RunWith(RobolectricTestRunner::class)
class NavigationServiceTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    private val controller get() = app.navigationController

    /**
     * The block starts on the main thread and the looper is pumped until it completes. Only then
     * does runBlocking read the finished result.
     */
    private fun <T> call(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        AppDriver.waitUntil("the call to finish") { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun importTrack(): String {
        val file = File(app.cacheDir, "route.gpx").apply {
            writeText(
                """<gpx xmlns="http://www.topografix.com/GPX/1/1" version="1.1"><trk><name>Route</name><trkseg>
                <trkpt lat="45.0" lon="9.0"/><trkpt lat="45.01" lon="9.0"/></trkseg></trk></gpx>""",
            )
        }
        // The route is two points 0.01° apart, about 1.1 km north, and the id is asserted non-null
        // for the view model.
        return call { app.gpxRepository.import(Uri.fromFile(file)) }.imported.id!!
    }

    /**
     * Each call builds a fresh view model with empty saved state.
     */
    private fun viewModel() = ImportGpxViewModel(app, SavedStateHandle())

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun startRunsInTheForegroundAndTheNotificationStopEndsIt() {
        grantLocation()
        val trackId = importTrack()
        // startNavigation returns true, but under Robolectric this only records a service start
        // intent. The service exists only once it is built from nextStartedService below.
        assertTrue(viewModel().startNavigation(trackId, record = false))

        // create then startCommand with start id 1 run the service through the same steps as a
        // first start.
        val service = Robolectric.buildService(NavigationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        AppDriver.waitUntil("the session to run") { controller.session.value.status == SessionStatus.ACTIVE }
        assertEquals(trackId, controller.session.value.trackId)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("GalviTra navigation", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Remaining distance"))
        // FLAG_ONGOING_EVENT marks the foreground notification as one the user cannot dismiss.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification must open MainActivity with open_navigation set to true.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("open_navigation", false))
        val stopAction = notification.actions.single()
        assertEquals("Stop", stopAction.title.toString())

        // The stop action opens StopNavigationActivity, which asks the running service to stop.
        val stopActivity = Robolectric.buildActivity(
            StopNavigationActivity::class.java,
            shadowOf(stopAction.actionIntent).savedIntent,
        ).setup().get()
        // The intent that StopNavigationActivity sent is delivered to the same service instance
        // with start id 2. The service must then stop itself, the session must go IDLE, and the
        // activity must finish and reopen MainActivity on the navigation screen.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        AppDriver.waitUntil("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(SessionStatus.IDLE, controller.session.value.status)
        assertTrue(stopActivity.isFinishing)
        val reopened = shadowOf(stopActivity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        assertTrue(reopened.getBooleanExtra("open_navigation", false))
        // destroy completes the service lifecycle after it stopped itself.
        service.destroy()
    }

    @Test
    fun stopEndsAnInterruptedSessionWithoutService() {
        grantLocation()
        val trackId = importTrack()
        // A saved session holding only a track id makes the controller restore as INTERRUPTED,
        // with no service running.
        call { PreferencesNavigationSessionStore(app).save(SavedNavigationSession(trackId, "Route")) }
        AppDriver.waitUntil("the interrupted session") { controller.session.value.status == SessionStatus.INTERRUPTED }

        assertTrue(viewModel().stopNavigation())
        AppDriver.waitUntil("the session to end") { controller.session.value.status == SessionStatus.IDLE }
        // Ending an interrupted session must not start the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startWithoutPermissionFailsWithItsMessage() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val trackId = importTrack()
        // Without permission, startNavigation returns false at once and starts no service.
        assertFalse(viewModel().startNavigation(trackId, record = false))
        AppDriver.idle()
        // The error text is read after idling, so the message has reached the session state by
        // then.
        assertEquals("Location permission is required for navigation.", controller.session.value.error)
        assertNull(shadowOf(app).nextStartedService)
    }
}
