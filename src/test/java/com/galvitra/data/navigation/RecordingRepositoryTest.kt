/*
 * Checks the recording repository together with saving recordings as catalog tracks. A helper
 * starts a free recording, appends three points one second and about 111 m apart, and finishes it
 * so it is pending. Saved recordings must get numbered default names for the local day, or the
 * name given. A running recording must block a second start, must not be saveable, and must leave
 * no points once discarded.
 */
package com.galvitra.data.navigation

import com.galvitra.NavigatorApplication
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.domain.model.ActivityMode
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    private val recordings get() = app.recordingRepository
    /**
     * A fixed epoch time in milliseconds, so point times and the expected name date do not depend
     * on the clock.
     */
    private val start = 1_700_000_000_000L

    /**
     * Point n lies 0.001n degrees north of 45°N and is stamped n seconds after start.
     */
    private fun point(id: String, sequence: Int) = RecordingPointEntity(
        id, sequence, 0, 45.0 + sequence * 0.001, 9.0, 120.0, start + sequence * 1_000L, sequence * 1_000L, 5f, 3f,
    )

    /** Starts a free recording, records three points and stops it: it is then pending. */
    private suspend fun stoppedRecording(name: String? = null): String {
        val recording = recordings.start(null, "Free", start, name)
        assertFalse(recordings.current()!!.pending)
        (0..2).forEach { recordings.append(point(recording.id, it)) }
        recordings.finish(recording.id, start + 60_000L)
        assertTrue(recordings.current()!!.pending)
        return recording.id
    }

    @Test
    fun savedRecordingsJoinTheCatalogWithNumberedNames() = runBlocking<Unit> {
        // The expected date is taken in the system zone, so the default name must be formed from
        // local time.
        val date = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate()
        val first = app.gpxRepository.saveRecording(stoppedRecording())
        // Unnamed recordings get a three-digit counter that rises with each save: 001, then 002.
        assertEquals("Giro_${date}_001.gpx", first.displayName)
        // Saving takes the recording out of current(), so a new one can start.
        assertNull(recordings.current())
        val second = app.gpxRepository.saveRecording(stoppedRecording())
        assertEquals("Giro_${date}_002.gpx", second.displayName)
        val named = app.gpxRepository.saveRecording(stoppedRecording("Evening ride"))
        assertEquals("Evening ride.gpx", named.displayName)

        val catalog = app.gpxRepository.observeCatalog().first()
        assertEquals(setOf(first.id, second.id, named.id), catalog.tracks.map { it.id }.toSet())
        val saved = catalog.tracks.single { it.id == first.id }
        // Three points were appended, so the saved track counts three.
        assertEquals(3, saved.pointCount)
        assertEquals(ActivityMode.FREE_RECORDING, saved.activityMode)
    }

    @Test
    fun runningRecordingBlocksAnotherAndIsDiscardedAfterStop() = runBlocking<Unit> {
        val running = recordings.start(null, "Free", start)
        // The second start must fail while the first is still running.
        assertThrows(IOException::class.java) { runBlocking { recordings.start(null, "Other", start) } }
        // Only a stopped recording can be saved.
        assertThrows(IOException::class.java) { runBlocking { app.gpxRepository.saveRecording(running.id) } }
        recordings.append(point(running.id, 0))
        recordings.finish(running.id, start + 1_000L)
        // Discarding a stopped recording clears current() and its points, and saving it afterwards
        // must fail.
        recordings.discard(running.id)
        assertNull(recordings.current())
        assertTrue(recordings.points(running.id).isEmpty())
        assertThrows(IOException::class.java) { runBlocking { app.gpxRepository.saveRecording(running.id) } }
    }
}
