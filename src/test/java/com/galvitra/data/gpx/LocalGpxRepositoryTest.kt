/*
 * Exercises the GPX catalog repository through the application instance. Tracks are imported from
 * file Uris written into the cache folder and read back through the catalog flow. Helpers build a
 * minimal GPX string, wrap it as a document Uri and import two tracks of different lengths, so
 * tests can compare names, distances and sort orders. The cases cover import and rejection, the
 * stored sort order, favourites, renaming with its limits and the navigation pin, deletion, export
 * to a content Uri, and the move of a track listed in the old shared preferences into the catalog.
 */
package com.galvitra.data.gpx

import android.content.Context
import android.net.Uri
import com.galvitra.NavigatorApplication
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.domain.model.libraryTracks
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalGpxRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    /**
     * This is a getter, so each use asks the application for its repository.
     */
    private val repository get() = app.gpxRepository

    /**
     * Builds one track with one segment, where each pair is latitude then longitude. The name is
     * interpolated raw into the XML.
     */
    private fun gpx(name: String, vararg points: Pair<Double, Double>) =
        """<gpx xmlns="http://www.topografix.com/GPX/1/1" version="1.1"><trk><name>$name</name><trkseg>""" +
            points.joinToString("") { (lat, lon) -> """<trkpt lat="$lat" lon="$lon"/>""" } +
            "</trkseg></trk></gpx>"

    /** A picked document as a file Uri: its name comes from the last path segment. */
    private fun document(name: String, text: String): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    /**
     * first() ends collection after one emission, and runBlocking lets plain assertions take that
     * snapshot.
     */
    private fun catalog() = runBlocking { repository.observeCatalog().first() }

    /**
     * Short spans 0.001 degrees of latitude, about 111 m, and Long spans 0.1 degrees, about 11 km.
     * By name Long sorts before Short, while by distance Short sorts first. The ids are returned
     * in import order.
     */
    private fun importTwo(): List<String> = runBlocking {
        listOf(
            repository.import(document("short.gpx", gpx("Short", 45.0 to 9.0, 45.001 to 9.0))),
            repository.import(document("long.gpx", gpx("Long", 45.0 to 9.0, 45.1 to 9.0))),
        ).map { it.imported.id!! }
    }

    @Test
    fun importAddsValidTracksAndSelectsTheLastAndRejectsBrokenFiles() = runBlocking<Unit> {
        val (first, second) = importTwo()
        val tracks = catalog().tracks
        assertEquals(setOf(first, second), tracks.map { it.id }.toSet())
        assertEquals("Long", tracks.single { it.id == second }.title)
        assertEquals(2, tracks.single { it.id == second }.pointCount)
        // 0.1 degrees of latitude is about 11.1 km, so the stored distance must pass 10 km.
        assertTrue(tracks.single { it.id == second }.totalDistanceMeters!! > 10_000.0)
        // The last import must become the selected track.
        assertEquals(second, catalog().selectedTrackId)

        assertThrows(GpxParseException::class.java) {
            runBlocking { repository.import(document("broken.gpx", "<gpx><trk><trkseg><trkpt lat=\"1\"")) }
        }
        assertThrows(IOException::class.java) {
            // The body is valid GPX, so the refusal here rests on the .txt name alone.
            runBlocking { repository.import(document("notes.txt", gpx("Txt", 1.0 to 1.0))) }
        }
        assertEquals(2, catalog().tracks.size)
        // Nothing of the refused imports stays in the archive folder.
        assertEquals(2, File(app.filesDir, "gpx").listFiles()!!.size)
    }

    @Test
    fun sortOrderIsStoredAndCarriedIntoTheCatalog() = runBlocking<Unit> {
        val (short, long) = importTwo()
        assertEquals(TrackSortOrder.RECENT, catalog().sortOrder)
        // RECENT maps to null because no order is fixed for it; only that the stored value comes
        // back is checked.
        val expected = mapOf(
            TrackSortOrder.NAME to listOf(long, short),
            TrackSortOrder.DISTANCE_ASC to listOf(short, long),
            TrackSortOrder.DISTANCE_DESC to listOf(long, short),
            TrackSortOrder.RECENT to null,
        )
        expected.forEach { (order, ids) ->
            repository.setSortOrder(order)
            val catalog = catalog()
            assertEquals(order, catalog.sortOrder)
            // The ids are ordered by the shared libraryTracks function with the catalog's own sort
            // order and an empty query, so this checks that the stored order reaches the catalog.
            ids?.let { assertEquals(it, libraryTracks(catalog.tracks, "", false, catalog.sortOrder).map { track -> track.id }) }
        }
    }

    @Test
    fun favouriteIsMarkedAndUnmarked() = runBlocking<Unit> {
        val (id, _) = importTwo()
        repository.setFavorite(id, true)
        assertTrue(catalog().tracks.single { it.id == id }.isFavorite)
        repository.setFavorite(id, false)
        assertFalse(catalog().tracks.single { it.id == id }.isFavorite)
        // An unknown id must fail with IOException rather than do nothing.
        assertThrows(IOException::class.java) { runBlocking { repository.setFavorite("missing", true) } }
    }

    @Test
    fun renameValidatesTheNameAndIsBlockedWhileNavigating() = runBlocking<Unit> {
        val (id, other) = importTwo()
        // Three names must be refused: a blank one, one of 81 characters, and one with a slash.
        // Each name is passed as the assertion message so a failure shows which case broke.
        listOf("  ", "x".repeat(81), "a/b").forEach { name ->
            assertThrows(name, IOException::class.java) { runBlocking { repository.rename(id, name) } }
        }
        // Surrounding spaces and the .gpx ending are dropped, giving the title Lake tour. The next
        // assertion shows that the name is also written into the archived GPX file, which is read
        // back through loadForExport and loadTrack.
        repository.rename(id, " Lake tour.gpx ")
        assertEquals("Lake tour", catalog().tracks.single { it.id == id }.title)
        assertEquals("Lake tour", repository.loadTrack(repository.loadForExport(id)).name)

        // While the track is pinned for navigation, renaming it fails; after release, the same
        // rename succeeds.
        repository.pinNavigationTrack(other)
        assertThrows(IOException::class.java) { runBlocking { repository.rename(other, "New") } }
        repository.releaseNavigationTrack(other)
        repository.rename(other, "New")
    }

    @Test
    fun deleteRemovesRowFileAndSelection() = runBlocking<Unit> {
        val (first, second) = importTwo()
        repository.delete(second)
        assertEquals(listOf(first), catalog().tracks.map { it.id })
        // The deleted track was the one importTwo left selected, so the selection must be cleared
        // rather than left dangling.
        assertNull(catalog().selectedTrackId)
        // Archived files are named by track id with a .gpx suffix in filesDir/gpx.
        assertFalse(File(app.filesDir, "gpx/$second.gpx").exists())
    }

    @Test
    fun exportCopiesTheArchivedFileToTheDocument() = runBlocking<Unit> {
        val (id, _) = importTwo()
        // The document chosen in the picker.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        val document = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, document)
        repository.export(id, uri)
        // Export must copy the archived bytes unchanged.
        assertArrayEquals(File(app.filesDir, "gpx/$id.gpx").readBytes(), document.toByteArray())
    }

    @Test
    fun legacyImportedTrackMovesIntoTheCatalog() {
        File(app.filesDir, "gpx").mkdirs()
        // This recreates the old layout: a file in the archive folder plus preferences naming it.
        // The first catalog read must move it in, take the title from the GPX name rather than the
        // file name, and select it.
        File(app.filesDir, "gpx/old.gpx").writeText(gpx("Old", 45.0 to 9.0, 45.01 to 9.0))
        app.getSharedPreferences("imported_gpx", Context.MODE_PRIVATE).edit()
            .putString("file", "old.gpx").putString("name", "old.gpx").commit()
        val catalog = catalog()
        val track = catalog.tracks.single()
        assertEquals("Old", track.title)
        assertNull(track.problem)
        assertEquals(track.id, catalog.selectedTrackId)
    }
}
