/*
 * Runs the application's navigation controller end to end, feeding it GPS fixes through the
 * LocationManager shadow. Suspending controller and repository calls run on the main dispatcher
 * while the looper is pumped. Each fix is placed in meters east and north of 45°N 9°E. The tests
 * follow an imported L-shaped route while recording, record freely and save the result, and
 * restore a session saved before the controller existed as INTERRUPTED and then resume it.
 */
package com.galvitra.navigation

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.data.navigation.PreferencesNavigationSessionStore
import com.galvitra.data.navigation.SavedNavigationSession
import com.galvitra.domain.model.ActivityMode
import java.io.File
import kotlin.math.cos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The controller as NavigatorApplication builds it, fed with fixes through the LocationManager. */
@RunWith(RobolectricTestRunner::class)
class NavigationControllerTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    /**
     * This is a getter, so the controller is built on first use; the restore test relies on
     * storing its session before that.
     */
    private val controller get() = app.navigationController

    /**
     * Each test needs both location permissions granted before the controller asks for updates.
     */
    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Runs a suspending call on the main thread while the looper keeps turning. */
    private fun <T> call(block: suspend () -> T): T {
        // Dispatchers.Main.immediate starts the block on the main thread, and waitUntil keeps the
        // looper turning until the block completes. Calling runBlocking straight away would stall
        // the looper the call needs. Here it only reads the finished result or rethrows its
        // failure.
        val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        AppDriver.waitUntil("the call to finish") { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** A fix [east] and [north] meters from 45°N 9°E, then one second passes. */
    private fun fix(east: Double, north: Double, bearing: Float = 0f, speed: Float = 40f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // 111,195 m is one degree of latitude on a sphere of radius 6,371 km. A degree of
            // longitude shrinks by cos 45°, about 0.707, so 100 m east is about 0.00127 degrees.
            latitude = 45.0 + north / 111_195.0
            longitude = 9.0 + east / (111_195.0 * cos(Math.toRadians(45.0)))
            accuracy = 5f
            this.speed = speed
            this.bearing = bearing
            time = System.currentTimeMillis()
            // Times come from the running clocks, so each one-second idle gives the next fix a
            // later timestamp.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        AppDriver.idle(1_000)
    }

    @Test
    fun followsATrackToItsEndWhileRecording() {
        // North 400 m, then a right turn and east 400 m.
        val file = File(app.cacheDir, "route.gpx").apply {
            writeText(
                """<gpx xmlns="http://www.topografix.com/GPX/1/1" version="1.1"><trk><name>Route</name><trkseg>
                <trkpt lat="45.0" lon="9.0"/><trkpt lat="${45.0 + 400 / 111_195.0}" lon="9.0"/>
                <trkpt lat="${45.0 + 400 / 111_195.0}" lon="${9.0 + 400 / (111_195.0 * cos(Math.toRadians(45.0)))}"/>
                </trkseg></trk></gpx>""",
            )
        }
        // The import returns the id to navigate by, and attachService is called before
        // startSession.
        val trackId = call { app.gpxRepository.import(Uri.fromFile(file)) }.imported.id
        controller.attachService()
        call { controller.startSession(trackId, record = true) }

        var previous: TrackProgress? = null
        var announced = false
        // Ten fixes go north along the first leg from 0 to 360 m, every 40 m. Each must raise
        // travelled distance and lower remaining distance, and at some point before the 400 m
        // corner the guidance must show RIGHT.
        for (north in 0..360 step 40) {
            fix(0.0, north.toDouble())
            val progress = controller.data.value.progress!!
            previous?.let {
                assertTrue(progress.travelledDistanceMeters!! > it.travelledDistanceMeters!!)
                assertTrue(progress.remainingDistanceMeters!! < it.remainingDistanceMeters!!)
            }
            previous = progress
            announced = announced || controller.data.value.guidance.maneuver == Maneuver.RIGHT
        }
        assertTrue("the right turn is announced before the corner", announced)

        // Fixes head east along the second leg to 200 m, bearing 90°.
        for (east in 40..200 step 40) fix(east.toDouble(), 400.0, bearing = 90f)
        // 150 m away for over 5 s.
        repeat(6) { fix(200.0, 550.0, bearing = 90f) }
        assertEquals(OffTrackStatus.OFF_TRACK, controller.data.value.offTrack.status)
        // A single fix back on the line at 240 m east must return the status to ON_TRACK.
        fix(240.0, 400.0, bearing = 90f)
        assertEquals(OffTrackStatus.ON_TRACK, controller.data.value.offTrack.status)

        // The fixes end at 400 m east, the last track point, so arrival and track end are both
        // reported.
        for (east in 280..400 step 40) fix(east.toDouble(), 400.0, bearing = 90f)
        assertEquals(ArrivalStatus.ARRIVED, controller.data.value.arrival.status)
        assertEquals(GuidanceStatus.TRACK_END, controller.data.value.guidance.status)

        call { controller.stopSession() }
        // 26 fixes were sent in all (10, 5, 6, 1, 4). The test only requires more than 10 recorded
        // points and a pending recording after stop.
        assertTrue(controller.recording.value.pending && controller.recording.value.pointCount > 10)
        // Discarding resets recording state to its default and leaves the session IDLE.
        call { controller.discardRecording() }
        assertEquals(RecordingState(), controller.recording.value)
        assertEquals(SessionStatus.IDLE, controller.session.value.status)
    }

    @Test
    fun freeRecordingCollectsPointsAndIsSavedAsATrack() {
        controller.attachService()
        call { controller.startSession(null, record = true, recordingName = "Morning ride") }
        // Eleven fixes go from 0 to 200 m north, 20 m and one second apart at 20 m/s. This gives
        // the expected 200 m total and a 20 m/s moving average.
        for (north in 0..200 step 20) fix(0.0, north.toDouble(), speed = 20f)
        val recording = controller.recording.value
        assertTrue(recording.active)
        assertEquals(11, recording.pointCount)
        assertEquals(200.0, recording.statistics.totalDistanceMeters, 1.0)
        assertEquals(20.0, recording.statistics.movingAverageSpeedMetersPerSecond!!, 0.1)

        call { controller.stopSession() }
        assertTrue(controller.recording.value.pending)
        // Saving returns the new catalog track and resets recording state.
        val saved = call { controller.saveRecording() }
        assertEquals(RecordingState(), controller.recording.value)
        val catalog = call { app.gpxRepository.observeCatalog().first() }
        assertTrue(catalog.tracks.any { it.id == saved.id })
    }

    @Test
    fun sessionStoredBeforeTheProcessDiedComesBackInterrupted() {
        // A recording with one point and a saved session referring to it are written before the
        // controller is first touched.
        val recordingId = call {
            val recording = app.recordingRepository.start(null, "Evening", System.currentTimeMillis(), "Evening")
            app.recordingRepository.append(RecordingPointEntity(recording.id, 0, 0, 45.0, 9.0, null, 1L, 1L, 5f))
            PreferencesNavigationSessionStore(app).save(SavedNavigationSession(null, "Evening", recording.id))
            recording.id
        }
        // First use builds the controller, as a new process would.
        AppDriver.waitUntil("restoration") { controller.session.value.status != SessionStatus.RESTORING }
        // The restored session refers to the stored recording and reloads its single point.
        assertEquals(SessionStatus.INTERRUPTED, controller.session.value.status)
        assertEquals(recordingId, controller.session.value.recordingId)
        assertEquals(1, controller.recording.value.pointCount)

        // Resuming continues the same recording.
        controller.attachService()
        // Starting with no track in FREE_RECORDING mode resumes the interrupted session, so it
        // turns ACTIVE on the same recording id.
        call { controller.startSession(null, mode = ActivityMode.FREE_RECORDING) }
        assertEquals(SessionStatus.ACTIVE, controller.session.value.status)
        assertEquals(recordingId, controller.recording.value.id)
    }
}
