/*
 * Drives the whole app through AppDriver on Robolectric to check the map screen. A GPX track is
 * imported and navigated, a PMTiles archive built byte by byte is picked as the map, and GPS fixes
 * are fed through the shadow LocationManager. Each test walks the screen by its visible texts,
 * then checks labels, the MapLibre camera and the style's layers. map() waits for a loaded style,
 * so it comes after a map file is picked, and services are stopped after each test.
 */
package com.galvitra.ui.navigation

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import com.galvitra.domain.model.MapAppearance
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.map.navigationMapPalette
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.maplibre.android.maps.MapView as MapLibreView

/** The map screen from MainActivity: a navigated track, the map controls and a free recording. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationScreenTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    /**
     * Fixes are injected through this manager's shadow; the stub fused client listens here, on the
     * GPS provider for PRIORITY_HIGH_ACCURACY requests.
     */
    private val locations = app.getSystemService(LocationManager::class.java)!!

    @Before
    fun grantLocation() = AppDriver.grantLocation()

    @After
    fun endService() = AppDriver.stopServices()

    /** A PMTiles v3 vector archive with one tile: header, one-entry root directory, metadata, tile. */
    private fun pmtiles(): File {
        val root = byteArrayOf(1, 0, 1, 1, 1)
        val metadata = """{"name":"Hills","attribution":"Test data"}""".toByteArray()
        // The file is the 127-byte header followed by the root directory, the metadata and one
        // tile byte, in the order written below, so the offsets 127, 127 + 5 = 132 and 132 +
        // metadata size point at each part in turn.
        val header = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).put("PMTiles".toByteArray()).put(3)
            .putLong(127).putLong(5).putLong(132).putLong(metadata.size.toLong()).putLong(0).putLong(0)
            .putLong(132L + metadata.size).putLong(1)
        // Bytes skipped between the last long and this position keep the zeros of the newly
        // allocated buffer.
        header.position(97)
        header.put(1).put(1).put(1).put(0).put(14).putInt(80_000_000).putInt(440_000_000).putInt(100_000_000).putInt(460_000_000)
        return File(app.cacheDir, "hills.pmtiles").apply { writeBytes(header.array() + root + metadata + byteArrayOf(0)) }
    }

    /** Answers the document picker the screen just opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Answers the latest request the activity started for a result, so this must follow the
        // click that opens the picker; with no such request it is null and this throws.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppDriver.idle(500)
    }

    private fun fix(latitude: Double, longitude: Double, then: Long = 2_000) {
        // The 9 m/s speed is what the recording test reads back as its maximum; the fix is stamped
        // with the current wall and elapsed-realtime clocks, and the looper is idled for then ms
        // afterwards.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            speed = 9f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        AppDriver.idle(then)
    }

    /**
     * Depth-first search of the view tree that returns the first MapLibre view found, or null when
     * the tree holds none.
     */
    private fun mapView(view: View): MapLibreView? = view as? MapLibreView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    private fun map(activity: Activity): MapLibreMap {
        var map: MapLibreMap? = null
        // getMapAsync may answer later, so the callback only stores the map and the wait polls
        // until it is set and its style has loaded.
        mapView(activity.window.decorView)!!.getMapAsync { map = it }
        AppDriver.waitUntil("the map") { map?.style != null }
        return map!!
    }

    private fun shows(vararg texts: String) = texts.forEach { AppDriver.waitForText(it) }

    /** Imports a track that runs north along 9.0 E for 1 km, then east, and starts navigating it. */
    private fun navigate(activity: Activity) {
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        AppDriver.click("Import GPX")
        // The north leg runs from 45.000 to 45.009 at 9.0 E, about 1.00 km, and the east leg from
        // 9.001 to 9.005 at 45.009, about 0.39 km at that latitude, which gives the 1.39 km shown.
        val north = (0..9).joinToString("") { "<trkpt lat=\"45.00$it\" lon=\"9.0\"/>" }
        val east = (1..5).joinToString("") { "<trkpt lat=\"45.009\" lon=\"9.00$it\"/>" }
        pick(activity, File(app.cacheDir, "ridge.gpx").apply {
            writeText("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><name>Ridge</name><trkseg>$north$east</trkseg></trk></gpx>")
        })
        AppDriver.waitForText("Ridge")
        AppDriver.click("Ridge")
        AppDriver.waitForText("Start navigation")
        AppDriver.click("Start navigation")
        AppDriver.runServices()
    }

    @Test
    fun navigatedTrackShowsGuidanceProgressAndOffTrackAndStopsAfterConfirmation() {
        val activity = AppDriver.start()
        navigate(activity)
        shows("Ridge", "Navigation active", "No map selected", "1.39 km")

        // The map is chosen from the screen itself.
        AppDriver.click("Choose map")
        pick(activity, pmtiles())
        val map = map(activity)
        shows("Test data")

        // Eight fixes 0.0004° apart walk about 311 m up the north leg to 45.0028, so 0.31 km is
        // done and 1.39 − 0.31 = 1.08 km is left, and the following camera sits on that last fix.
        for (step in 0..7) fix(45.0 + step * 0.0004, 9.0, then = 5_000)
        shows("Continue straight", "0.31 km", "1.08 km")
        AppDriver.waitUntil("the arrival estimate") { AppDriver.find("left · arrival at", substring = true) != null }
        assertEquals(45.0028, map.cameraPosition.target!!.latitude, 1e-6)

        // Three fixes 700 m east over 5 s confirm that the track was left.
        repeat(4) { fix(45.004, 9.009) }
        shows("Off track", "No arrival estimate while off track")
        AppDriver.waitUntil("the distance from the track") { AppDriver.find("m from the track", substring = true) != null }

        // The first Stop opens the confirmation dialog, and the second click hits that dialog's
        // Stop button.
        AppDriver.click("Stop")
        shows("Stop the current navigation?", "Continue")
        AppDriver.click("Stop")
        AppDriver.runServices()
        AppDriver.waitUntil("the session to end") { app.navigationController.session.value.status == SessionStatus.IDLE }
        shows("Follow a track")
    }

    @Test
    fun mapControlsChangeTheMapAndAreRememberedAndDetailsShowTheLocation() {
        var activity = AppDriver.start()
        navigate(activity)
        // Before any fix the status reads Waiting for GPS, and tapping it opens the details with
        // the retry action.
        AppDriver.waitForText("Waiting for GPS")
        AppDriver.click("Waiting for GPS")
        shows("Navigation details", "Waiting for location…", "Retry location")
        AppDriver.click("Close details")
        AppDriver.click("Choose map")
        pick(activity, pmtiles())
        var map = map(activity)
        fix(45.0, 9.0)
        AppDriver.click("Zoom out")
        AppDriver.waitUntil("zoom 15") { map.cameraPosition.zoom == 15.0 }
        // Without following, a new fix leaves the camera where it is; following again recenters it.
        AppDriver.click("Follow position: on")
        fix(45.002, 9.0)
        assertEquals(45.0, map.cameraPosition.target!!.latitude, 1e-6)
        AppDriver.click("Follow position: off")
        AppDriver.waitUntil("the camera on the fix") { map.cameraPosition.target!!.latitude == 45.002 }

        val dark = navigationMapPalette(MapAppearance.DARK).background
        // The map-view button names the current orientation and map shade, so its text changes
        // after each choice, as the next click on the new label shows.
        AppDriver.click("Map view: North at the top, Light map")
        AppDriver.click("Course up")
        AppDriver.click("Map view: Course up, Light map")
        AppDriver.click("Dark map")
        AppDriver.idle(500)
        assertEquals(dark, map.style!!.getLayer("background")!!.properties["background-color"])

        // A new start of the app (which ends the service, so the session is resumed) brings the
        // same choices back.
        activity.finish()
        activity = AppDriver.start()
        AppDriver.waitForText("Resume navigation")
        AppDriver.click("Resume navigation")
        AppDriver.runServices()
        shows("Map view: Course up, Dark map")
        // The new activity has its own MapLibre view, so the map handle is looked up again.
        map = map(activity)
        fix(45.001, 9.0)
        AppDriver.waitUntil("the remembered zoom") { map.cameraPosition.zoom == 15.0 }
        assertEquals(dark, map.style!!.getLayer("background")!!.properties["background-color"])
    }

    @Test
    fun freeRecordingShowsItsMetrics() {
        AppDriver.start()
        AppDriver.waitForText("Record a route")
        AppDriver.click("Record a route")
        AppDriver.click("Start recording")
        AppDriver.runServices()
        AppDriver.waitForText("Back to map")
        AppDriver.click("Back to map")
        // Four fixes 0.001° apart span three gaps of about 111 m, which is 0.33 km, and each
        // carries 9 m/s, shown as 9 × 3.6 = 32.4 km/h.
        for (step in 0..3) fix(45.0 + step * 0.001, 9.0)
        shows("Recording time", "0.33 km", "Max 32.4 km/h")
        assertTrue(AppDriver.find("00:00:", substring = true) != null)
    }
}
