/*
 * Opens the detail page of an imported three-point track in the running app. It checks the
 * statistics, the map or sketch preview, the header favourite and rename, GPX export through a
 * document picker, and starting navigation with recording on. Repository calls run on the main
 * dispatcher through call, which waits through AppDriver until they finish instead of blocking the
 * thread they run on. The activity controller from openDetail is kept so each test's app is torn
 * down afterwards.
 */
package com.galvitra.ui.importgpx

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import com.galvitra.navigation.NavigationService
import com.galvitra.navigation.SessionStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The track detail page of the running app, opened from the catalog. */
@RunWith(RobolectricTestRunner::class)
class TrackDetailScreenTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication

    /**
     * Set by openDetail; it stays null in a test that never opens the app.
     */
    private var controller: ActivityController<Activity>? = null

    /** Closes the app so no frame it scheduled is left waiting into the next test. */
    @After
    fun close() {
        // There is nothing to close when no activity was launched; the short idle afterwards lets
        // work queued during teardown run.
        controller?.pause()?.stop()?.destroy()
        AppDriver.idle(200)
    }

    private fun <T> call(block: suspend () -> T): T {
        // Starts the block at once on the main thread, the same thread the app's own work uses.
        val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        // The block gets its time through AppDriver's wait rather than through blocking here.
        AppDriver.waitUntil("the call to finish") { result.isCompleted }
        // The block has already finished, so await returns its value or rethrows its failure
        // without waiting.
        return runBlocking { result.await() }
    }

    /** Picks [item] from the header's menu and waits for the menu to close, so only what it opened is on screen. */
    private fun menu(item: String) {
        AppDriver.click("Track actions")
        AppDriver.click(item)
        // Export GPX is a menu entry, so its absence means the menu is gone.
        AppDriver.waitUntil("the menu to close") { AppDriver.find("Export GPX") == null }
    }

    private fun catalog() = call { app.gpxRepository.observeCatalog().first() }.tracks

    /** Imports a three-point track through the app's repository, starts the app and opens its detail. */
    private fun openDetail(): Activity {
        val file = File(app.cacheDir, "lake.gpx").apply {
            writeText(
                """<gpx xmlns="http://www.topografix.com/GPX/1/1" version="1.1"><trk><name>Lake Loop</name><trkseg>
                <trkpt lat="45.0" lon="9.0"><ele>100</ele><time>2024-05-01T08:00:00Z</time></trkpt>
                <trkpt lat="45.01" lon="9.0"><ele>150</ele><time>2024-05-01T08:10:00Z</time></trkpt>
                <trkpt lat="45.02" lon="9.01"><ele>120</ele><time>2024-05-01T08:20:05Z</time></trkpt>
                </trkseg></trk></gpx>""",
            )
        }
        // The file is imported before launch, so the catalog already lists it at start.
        call { app.gpxRepository.import(Uri.fromFile(file)) }
        // The controller is kept so close can tear the activity down.
        val activity = AppDriver.launch().also { controller = it }.get()
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        AppDriver.waitForText("Lake Loop")
        AppDriver.click("Lake Loop")
        // Distance is a label on the detail page, so its appearance means the page has opened.
        AppDriver.waitForText("Distance")
        return activity
    }

    /** Installs a one-tile PMTiles v3 map covering the track through the app's map repository. */
    private fun installMap() {
        val root = byteArrayOf(1, 0, 1, 1, 1)
        // The little-endian buffer is exactly 127 bytes, so array() returns the header with no
        // padding.
        val header = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("PMTiles".toByteArray()).put(3)
            putLong(127).putLong(5).putLong(132).putLong(0).putLong(132).putLong(0).putLong(132).putLong(1)
            putLong(1).putLong(1).putLong(1)
            put(0).put(1).put(1).put(1).put(0).put(0)
            putInt(80_000_000).putInt(440_000_000).putInt(100_000_000).putInt(460_000_000)
        }.array()
        // The file is the header, then the five root bytes, then one more byte.
        val file = File(app.cacheDir, "map.pmtiles").apply { writeBytes(header + root + byteArrayOf(0)) }
        // If acquireMap returns null, the test fails here. The returned handle is closed straight
        // away, since only the install is needed.
        call { app.offlineMapRepository.acquireMap(Uri.fromFile(file)) }!!.close()
    }

    @Test
    fun detailShowsStatisticsFileFactsAndSketch() {
        openDetail()
        val texts = AppDriver.texts()
        // Steps of 0.01° latitude are about 1,112 m, and the second leg also moves 0.01° east,
        // about 786 m at 45° N, so the legs add to about 1,112 + 1,362 m ≈ 2.47 km. Elevations
        // 100, 150 and 120 give a minimum of 100 m, a maximum of 150 m, a 50 m climb and a 30 m
        // descent. The first and last time stamps are 20 min 5 s apart, and there are 3 points.
        listOf(
            "Track details", "Lake Loop", "2.47 km",
            "100 m", "150 m", "50 m", "30 m",
            "45.00000, 9.00000", "45.02000, 9.01000",
            "0 h 20 min 5 s", "lake.gpx", "3",
            "Schematic view", "Sketch without map. Green dot: start. Red dot: finish.",
        ).forEach { assertTrue("$it missing from $texts", it in texts) }
    }

    @Test
    fun installedOfflineMapReplacesTheSketch() {
        installMap()
        openDetail()
        // With a map installed, the caption drops the sketch wording but keeps the marker legend.
        AppDriver.waitForText("Green dot: start. Red dot: finish.")
        assertNull(AppDriver.find("Schematic view"))
    }

    @Test
    fun favouriteFromHeaderAndRenameFromMenu() {
        openDetail()
        AppDriver.click("Add Lake Loop to favorites")
        AppDriver.waitForText("Remove Lake Loop from favorites")
        menu("Rename")
        // The rename field is found by the current title.
        AppDriver.type("Lake Loop", "Hill Loop")
        AppDriver.click("Save name")
        AppDriver.waitForText("Remove Hill Loop from favorites")
        // Both the favourite flag and the new title are stored in the catalog.
        val saved = catalog().single()
        assertTrue(saved.isFavorite)
        assertEquals("Hill Loop", saved.title)
    }

    @Test
    fun exportFromMenuWritesTheChosenDocument() {
        val activity = openDetail()
        menu("Export GPX")
        // Peeking leaves the request queued until the next line takes it.
        AppDriver.waitUntil("the export picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val target = Uri.parse("content://documents/lake.gpx")
        val written = ByteArrayOutputStream()
        // Writes to the target URI land in this in-memory stream.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        // The test polls until the track's name appears in the written GPX.
        AppDriver.waitUntil("the exported file") { written.toString().contains("<name>Lake Loop</name>") }
    }

    @Test
    fun startButtonStartsNavigationWithRecordGpx() {
        // Location and notification permissions are granted up front, so no permission prompt is
        // needed.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        openDetail()
        fun recordState() = AppDriver.find("Record GPX")!!.config[SemanticsProperties.ToggleableState]
        // Record GPX starts off, and one click turns it on.
        assertEquals(ToggleableState.Off, recordState())
        AppDriver.click("Record GPX")
        assertEquals(ToggleableState.On, recordState())
        AppDriver.click("Start navigation")
        // The button only queues a start. Robolectric does not run it, so the test builds the
        // service from that intent and delivers the start command itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(NavigationService::class.java.name, start.component!!.className)
        Robolectric.buildService(NavigationService::class.java, start).create().startCommand(0, 1)
        // The session becomes active with the imported track and, since recording was switched on,
        // a recording id.
        AppDriver.waitUntil("the session to run") { app.navigationController.session.value.status == SessionStatus.ACTIVE }
        val session = app.navigationController.session.value
        assertEquals(catalog().single().id, session.trackId)
        assertNotNull(session.recordingId)
    }
}
