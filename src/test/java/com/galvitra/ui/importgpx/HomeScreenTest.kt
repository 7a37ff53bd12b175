/*
 * Drives the whole app from launch under Robolectric on a tall screen. It covers the splash, GPX
 * import, catalog search, sorting and favourites, the rename and delete dialogs, free recording,
 * orientation settings, the changelog and resuming an interrupted session. Tracks are either
 * written as small GPX files and imported through the app's repository before start, or returned
 * from the document picker the app opens. Each test reads the catalog straight from the repository
 * to confirm what the screens show, and most steps wait for a label before acting on it.
 */
package com.galvitra.ui.importgpx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import com.galvitra.data.gpx.GpxParser
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, catalog, settings and the app shell, driven from MainActivity under NavigatorApplication. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class HomeScreenTest {
    /**
     * This is a getter, so each use fetches the current application instead of one captured when
     * the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NavigatorApplication

    /** A GPX file of [points] fixes going north from 45.0 N, 9.0 E, 0.001 degrees (111 m) apart. */
    private fun gpx(file: String, name: String, points: Int = 2) = File(app.cacheDir, file).apply {
        // Point i lies at 45.0 + 0.001·i, so a file of n points is n − 1 steps of about 111 m
        // each.
        val fixes = (0 until points).joinToString("") { "<trkpt lat=\"${45.0 + it * 0.001}\" lon=\"9.0\"/>" }
        writeText("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><name>$name</name><trkseg>$fixes</trkseg></trk></gpx>")
    }

    /** Puts tracks into the catalog through the app's repository, before the app starts. */
    private fun stored(vararg files: File) = runBlocking { files.forEach { app.gpxRepository.import(Uri.fromFile(it)) } }

    /**
     * Takes only the first value the catalog flow emits, blocking until it arrives.
     */
    private fun catalog() = runBlocking { app.gpxRepository.observeCatalog().first() }

    /** Answers the document picker the app opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Taking the next result request also removes it from the queue, so each pick answers
        // exactly one Import GPX click.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The result carries the file's URI as its data, the way a document picker returns a
        // choice.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppDriver.idle(300)
    }

    private fun disabled(text: String) = SemanticsProperties.Disabled in AppDriver.find(text)!!.config

    /** Picks [choice] in the sort menu opened from its button showing [current], then waits for the menu to go. */
    private fun sort(current: String, choice: String) {
        AppDriver.click(current)
        AppDriver.click(choice)
        // Shortest first is one of the menu's own entries, so its absence means the menu has
        // closed.
        AppDriver.waitUntil("the sort menu to close") { AppDriver.find("Shortest first") == null }
    }

    /** Track titles in the order the catalog lists them. */
    private fun listed(vararg titles: String) = AppDriver.texts().filter { it in titles }

    @Test
    fun startShowsTheLogoThenHome() {
        AppDriver.launch()
        // After half a second the logo is up and home has not yet appeared; waiting then brings up
        // home with all five entries.
        AppDriver.idle(500)
        assertNotNull(AppDriver.find("GalviTra logo"))
        assertNull(AppDriver.find("Follow a track"))
        AppDriver.waitForText("Follow a track")
        listOf("Follow a track", "Record a route", "Cockpit", "Explore map", "Settings")
            .forEach { assertNotNull("$it missing", AppDriver.find(it)) }
    }

    @Test
    fun importAddsTwoTracksAndReportsABrokenFile() {
        val activity = AppDriver.start()
        AppDriver.click("Follow a track")
        AppDriver.waitForText("No saved tracks yet. Import a GPX file to start.")
        AppDriver.click("Import GPX")
        // Each import is answered with a fresh file from the picker, and the catalog shows each
        // title once it is stored.
        pick(activity, gpx("lake.gpx", "Lake Loop"))
        AppDriver.waitForText("Lake Loop")
        AppDriver.click("Import GPX")
        pick(activity, gpx("river.gpx", "River Run"))
        AppDriver.waitForText("River Run")
        AppDriver.waitForText("2 tracks")

        val broken = File(app.cacheDir, "broken.gpx").apply { writeText("<gpx><trk><trkseg><trkpt lat=\"1\"") }
        // The parser's own message for the truncated file is read first, so the test matches
        // whatever text the app passes on rather than fixed wording.
        val parserMessage = runCatching { GpxParser().parse(broken.inputStream()) }.exceptionOrNull()!!.message!!
        AppDriver.click("Import GPX")
        pick(activity, broken)
        AppDriver.waitForText(parserMessage)
        // The failed import leaves the two earlier tracks as the only ones stored.
        assertEquals(2, catalog().tracks.size)
        assertNotNull(AppDriver.find("2 tracks"))
    }

    @Test
    fun searchFavouritesSortAndClearFiltersChangeTheList() {
        // Lake Loop has 2 points (about 111 m), River Run 5 (about 444 m) and Alpine Climb 3
        // (about 222 m), so length order and name order differ.
        stored(gpx("a.gpx", "Lake Loop", 2), gpx("b.gpx", "River Run", 5), gpx("c.gpx", "Alpine Climb", 3))
        AppDriver.start()
        AppDriver.click("Follow a track")
        AppDriver.waitForText("3 tracks")

        sort("Most recent", "Longest first")
        // Longest first gives River Run, Alpine Climb, Lake Loop; sorting by name then gives
        // Alpine Climb, Lake Loop, River Run.
        AppDriver.waitUntil("longest first") { listed("Lake Loop", "River Run", "Alpine Climb") == listOf("River Run", "Alpine Climb", "Lake Loop") }
        sort("Longest first", "Name")
        AppDriver.waitUntil("by name") { listed("Lake Loop", "River Run", "Alpine Climb") == listOf("Alpine Climb", "Lake Loop", "River Run") }

        AppDriver.type("Search tracks", "river")
        // The lower-case query still matches River Run, so search ignores case.
        AppDriver.waitUntil("the search") { listed("Lake Loop", "River Run", "Alpine Climb") == listOf("River Run") }
        // Clearing the query restores the full list before favourites are tried.
        AppDriver.type("Search tracks", "")

        AppDriver.click("Add Lake Loop to favorites")
        AppDriver.waitForText("Remove Lake Loop from favorites")
        AppDriver.click("Favorites only")
        AppDriver.waitUntil("the favourites") { listed("Lake Loop", "River Run", "Alpine Climb") == listOf("Lake Loop") }
        // With Favorites only still on, removing the only favourite leaves nothing to show.
        AppDriver.click("Remove Lake Loop from favorites")
        AppDriver.waitForText("No tracks match your search.")
        AppDriver.click("Clear filters")
        AppDriver.waitForText("3 tracks")
        // Clear filters brings all three tracks back, and no favourite flag remains stored.
        assertTrue(catalog().tracks.none { it.isFavorite })
    }

    @Test
    fun renameRefusesAnEmptyOrInvalidName() {
        stored(gpx("lake.gpx", "Lake Loop"))
        AppDriver.start()
        AppDriver.click("Follow a track")
        AppDriver.click("Lake Loop")
        AppDriver.click("Track actions")
        AppDriver.click("Rename")
        // The field is found by its current text; once emptied, it is reached through its Name
        // label.
        AppDriver.type("Lake Loop", "")
        assertNotNull(AppDriver.find("Enter a name."))
        assertTrue(disabled("Save name"))
        // The slash is refused as well, and Save name stays disabled for both bad names.
        AppDriver.type("Name", "Lake/Loop")
        assertNotNull(AppDriver.find("The name contains invalid characters."))
        assertTrue(disabled("Save name"))
        AppDriver.click("Cancel")
        // Cancel leaves the stored title as it was imported.
        assertEquals("Lake Loop", catalog().tracks.single().title)
    }

    @Test
    fun deleteAsksFirstAndOnlyAConfirmationDeletes() {
        stored(gpx("lake.gpx", "Lake Loop"))
        AppDriver.start()
        AppDriver.click("Follow a track")
        AppDriver.click("Lake Loop")
        AppDriver.click("Track actions")
        AppDriver.click("Delete")
        AppDriver.waitForText("Delete track?")
        assertNotNull(AppDriver.find("Delete the track \"Lake Loop\"."))
        AppDriver.click("Cancel")
        // Cancel closes the dialog, and the track is still stored.
        assertNull(AppDriver.find("Delete track?"))
        assertEquals(1, catalog().tracks.size)

        AppDriver.click("Track actions")
        AppDriver.click("Delete")
        AppDriver.waitUntil("the menu to close") { AppDriver.find("Rename") == null }
        // With the menu gone, the only Delete left is the dialog's confirm button.
        AppDriver.click("Delete")
        AppDriver.waitForText("No saved tracks yet. Import a GPX file to start.")
        assertTrue(catalog().tracks.isEmpty())
    }

    @Test
    fun freeRecordingRefusesABadNameStartsAndIsSavedAfterStopping() {
        AppDriver.grantLocation()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        AppDriver.start()
        AppDriver.click("Record a route")
        // Start recording stays disabled until setup is ready, so typing waits for it.
        AppDriver.waitUntil("the setup to be ready") { !disabled("Start recording") }
        // The colon makes this name invalid.
        AppDriver.type("Recording name", "Ride: 1")
        assertNotNull(AppDriver.find("The name contains invalid characters."))
        assertTrue(disabled("Start recording"))
        AppDriver.type("Recording name", "Evening ride")
        AppDriver.click("Start recording")

        // Pending services are run so the recording can begin before the screen is checked.
        AppDriver.runServices()
        AppDriver.waitForText("Recording active")
        repeat(3) { i ->
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Fixes are 0.0002° apart, about 22 m, with two seconds of idling after each.
                latitude = 45.0 + i * 0.0002
                longitude = 9.0
                accuracy = 5f
                speed = 10f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            AppDriver.idle(2_000)
        }
        // At least one fix must reach the recording before it is stopped.
        AppDriver.waitUntil("the fixes") { app.navigationController.recording.value.pointCount > 0 }
        AppDriver.click("Stop")
        AppDriver.runServices()
        AppDriver.waitForText("Save recording?")
        AppDriver.click("Yes, save")
        // The confirmation names the saved file, which is the recording name plus .gpx, and it is
        // given up to 15 s to appear.
        AppDriver.waitForText("Recording saved Evening ride.gpx", timeoutMillis = 15_000)
        // The saved recording becomes the catalog's only track, titled with the name that was
        // typed.
        assertEquals(listOf("Evening ride"), catalog().tracks.map { it.title })
    }

    @Test
    fun savedOrientationAppliesAtStartAndAChoiceIsSavedAndApplied() {
        val preferences = app.getSharedPreferences("display_settings", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the value is stored before the activity reads it at
        // start.
        preferences.edit().putString("orientation", "portrait").commit()
        val activity = AppDriver.start()
        AppDriver.waitUntil("the saved orientation to apply") {
            // A stored portrait choice maps to the sensor-driven portrait orientation.
            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // The window also keeps the screen on.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        AppDriver.click("Settings")
        AppDriver.click("Landscape")
        AppDriver.waitUntil("the orientation") {
            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The new choice is applied to the activity and stored under the same key that was read at
        // start.
        AppDriver.waitUntil("the saved orientation") { preferences.getString("orientation", null) == "landscape" }
    }

    @Test
    fun changelogOpensFromTheFooter() {
        AppDriver.start()
        // The footer link is found by its full accessible label.
        AppDriver.click("Version 1.39.0, open changelog")
        AppDriver.waitForText("What's new")
        val changelog = app.assets.open("CHANGELOG.txt").bufferedReader().use { it.readText() }
        // The dialog shows the text of the bundled CHANGELOG.txt asset in full.
        AppDriver.waitForText(changelog)
        AppDriver.click("OK")
        // OK closes the dialog.
        assertNull(AppDriver.find("What's new"))
    }

    @Test
    fun anInterruptedSessionOffersResumeAndDismiss() {
        AppDriver.grantLocation()
        // What a session leaves behind when the process dies while it runs.
        app.getSharedPreferences("navigation_session", Context.MODE_PRIVATE).edit()
            .putString("track_id", "t1").putString("title", "Lake Loop").commit()
        val activity = AppDriver.start()
        AppDriver.waitForText("Session interrupted")
        assertNotNull(AppDriver.find("Lake Loop"))

        AppDriver.click("Resume navigation")
        // Resume starts the navigation service with the stored track id.
        assertEquals("t1", shadowOf(app).nextStartedService.getStringExtra("track_id"))
        // Resuming opens the map; back returns home, where the session still waits for the service.
        activity as ComponentActivity
        activity.onBackPressedDispatcher.onBackPressed()
        AppDriver.idle()

        AppDriver.click("Discard session")
        AppDriver.waitUntil("the session to be dismissed") { AppDriver.find("Session interrupted") == null }
        // Discarding removes the stored track id from the session preferences.
        assertFalse(app.getSharedPreferences("navigation_session", Context.MODE_PRIVATE).contains("track_id"))
    }
}
