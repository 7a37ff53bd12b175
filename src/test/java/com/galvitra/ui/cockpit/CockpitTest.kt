/*
 * Runs the cockpit end to end under Robolectric. Each test names a recording, starts the recording
 * service and feeds simulated GPS fixes through the shadow location manager. It then checks the
 * live readings, the trip summary and whether the trip reaches the catalog. Every test grants
 * location first and stops services afterwards through AppDriver. The last test withdraws the
 * grant so it can answer a permission prompt with a refusal.
 */
package com.galvitra.ui.cockpit

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CockpitTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    /**
     * Fixes go through this manager's shadow, so the app receives them as GPS updates.
     */
    private val locationManager = app.getSystemService(LocationManager::class.java)

    @Before
    fun host() = AppDriver.grantLocation()

    @After
    fun endService() = AppDriver.stopServices()

    /** Drives north at 10 m/s: a fix every 2 s, each 20 m further and 10 m higher. */
    private fun drive(fixes: Int) = repeat(fixes) { i ->
        AppDriver.idle(1_000)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 0.00018° of latitude is about 20 m, so fix i lies 20·i m north of the first one, and
            // three fixes climb through 200, 210 and 220 m.
            latitude = 45.0 + i * 0.00018
            longitude = 9.0
            altitude = 200.0 + i * 10
            speed = 10f
            accuracy = 5f
            // Both the wall-clock time and the elapsed-realtime stamp are read when the fix is
            // built, so later fixes carry later times.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        AppDriver.idle(1_000)
    }

    @Test
    fun cockpitRefusesABadNameThenRecordsATripAndSavesItToTheCatalog() {
        AppDriver.start()
        AppDriver.waitForText("Cockpit")
        AppDriver.click("Cockpit")
        // The slash makes the name invalid: the error shows, and the start button stays disabled
        // until a valid name replaces it.
        AppDriver.type("Recording name", "Ride/1")
        assertNotNull(AppDriver.find("Invalid name", substring = true))
        assertTrue(SemanticsProperties.Disabled in AppDriver.find("Start cockpit")!!.config)
        AppDriver.type("Recording name", "Morning ride")
        AppDriver.click("Start cockpit")
        // Pending services run on each poll, and the wait ends once a Stop button exists, which
        // marks a running cockpit.
        AppDriver.waitUntil("the cockpit to record") { AppDriver.runServices(); AppDriver.find("Stop") != null }

        drive(3)
        // 10 m/s × 3.6 gives 36 km/h. The two 20 m steps between three fixes give 40 m, shown as
        // 0.04 km, and the last altitude is 200 + 2·10 = 220 m.
        AppDriver.waitForText("Current speed: 36 km/h")
        AppDriver.waitForText("Distance: 0.04 km")
        assertNotNull(AppDriver.find("Altitude: 220 m"))
        // The recording time must show a value, not the dash placeholder.
        assertNull(AppDriver.find("Recording time: — h:min:s"))

        AppDriver.click("Stop")
        AppDriver.waitUntil("the summary") { AppDriver.runServices(); AppDriver.find("Trip summary") != null }
        // The summary repeats the live distance and peak altitude and counts all three fixes.
        assertNotNull(AppDriver.find("Distance: 0.04 km"))
        assertNotNull(AppDriver.find("Max altitude: 220 m"))
        assertNotNull(AppDriver.find("Recorded points: 3 points"))
        AppDriver.click("Save")
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        // Saving returns home, and the new recording is listed under its name in the track
        // catalog.
        AppDriver.waitForText("Morning ride")
    }

    @Test
    fun aDiscardedCockpitTripStaysOutOfTheCatalog() {
        AppDriver.start()
        AppDriver.waitForText("Cockpit")
        AppDriver.click("Cockpit")
        AppDriver.type("Recording name", "Evening ride")
        AppDriver.click("Start cockpit")
        AppDriver.waitUntil("the cockpit to record") { AppDriver.runServices(); AppDriver.find("Stop") != null }
        drive(2)
        AppDriver.click("Stop")
        AppDriver.waitUntil("the summary") { AppDriver.runServices(); AppDriver.find("Trip summary") != null }
        AppDriver.click("Discard")
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        // Only the empty-catalog message shows, so discarding stored nothing.
        AppDriver.waitForText("No saved tracks yet. Import a GPX file to start.")
        assertNull(AppDriver.find("Evening ride"))
    }

    @Test
    fun aCockpitStartRefusedOnItsSetupPageLeavesALaterTrackStartAlone() {
        val lake = File(app.cacheDir, "lake.gpx").apply {
            writeText("<gpx><trk><name>Lake Loop</name><trkseg><trkpt lat=\"45.0\" lon=\"9.0\"/><trkpt lat=\"45.001\" lon=\"9.0\"/></trkseg></trk></gpx>")
        }
        // The track is imported before the app starts; single() requires the catalog to hold
        // exactly this one track.
        val trackId = runBlocking { app.gpxRepository.import(Uri.fromFile(lake)); app.gpxRepository.observeCatalog().first().tracks.single().id }
        // Location is denied so that starting the cockpit has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = AppDriver.start() as ComponentActivity
        AppDriver.click("Cockpit")
        AppDriver.type("Recording name", "Ride")
        AppDriver.click("Start cockpit")
        // The user refuses at the prompt, goes back home, then grants location and starts the track.
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered as denied, in an array as long as the request.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        AppDriver.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        // The grant comes after the refusal, so the track start below runs with location allowed.
        AppDriver.grantLocation()
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        AppDriver.click("Lake Loop")
        AppDriver.waitForText("Start navigation")
        AppDriver.click("Start navigation")
        // nextStartedService takes the earliest queued service start, so this also checks that the
        // refused cockpit start queued none ahead of the navigation start.
        assertEquals(trackId, shadowOf(app).nextStartedService?.getStringExtra("track_id"))
    }
}
