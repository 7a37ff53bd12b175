package com.galvitra.data.maps

import android.net.Uri
import com.galvitra.NavigatorApplication
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline map repository as NavigatorApplication builds it, importing PMTiles files written here. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    private val maps get() = app.offlineMapRepository

    /**
     * A PMTiles v3 archive with one tile at zoom 0: header, a root directory of one entry,
     * uncompressed metadata JSON and the tile data.
     */
    private fun pmtiles(name: String, metadata: String): Uri {
        // Count 1, tile id 0, run 1, length 4, offset 0 (stored plus one).
        val root = byteArrayOf(1, 0, 1, 4, 1)
        val json = metadata.toByteArray()
        val tile = byteArrayOf(1, 2, 3, 4)
        val rootOffset = 127L
        val metadataOffset = rootOffset + root.size
        val tileOffset = metadataOffset + json.size
        val header = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("PMTiles".toByteArray()).put(3)
            putLong(rootOffset).putLong(root.size.toLong())
            putLong(metadataOffset).putLong(json.size.toLong())
            putLong(tileOffset).putLong(0L)
            putLong(tileOffset).putLong(tile.size.toLong())
            putLong(1L).putLong(1L).putLong(1L)
            put(0).put(1).put(1).put(1).put(0).put(0)
            putInt(-10_000_000).putInt(-10_000_000).putInt(10_000_000).putInt(10_000_000)
        }.array()
        val file = File(app.cacheDir, name)
        file.writeBytes(header + root + json + tile)
        return Uri.fromFile(file)
    }

    private fun valid(name: String, title: String) = pmtiles(
        name,
        """{"name":"$title","attribution":"© Test","vector_layers":[{"id":"roads"},{"id":"water"}]}""",
    )

    @Test
    fun importedMapIsLeasedNamedAndInstalled() {
        val lease = runBlocking { maps.acquireMap(valid("alps.pmtiles", "Alps")) }!!
        lease.use {
            assertEquals("Alps", it.map.name)
            assertEquals(setOf("roads", "water"), it.map.vectorLayers)
            assertEquals("© Test", it.map.attribution)
            assertTrue(it.map.header.isVector)
        }
        // Installed: the app's repository and a fresh one (a later process) both return it.
        for (repository in listOf(maps, OfflineMapRepository(app))) {
            runBlocking { repository.acquireMap() }!!.use {
                assertEquals("Alps", it.map.name)
                assertTrue(it.map.file.isFile)
            }
        }
    }

    @Test
    fun brokenFileIsRefusedAndThePreviousMapStays() {
        runBlocking { maps.acquireMap(valid("alps.pmtiles", "Alps")) }!!.close()
        val broken = File(app.cacheDir, "broken.pmtiles").apply { writeBytes(ByteArray(300) { 7 }) }
        assertThrows(InvalidMapException::class.java) {
            runBlocking { maps.acquireMap(Uri.fromFile(broken)) }
        }
        // A directory pointing outside the tile data is refused too.
        val badDirectory = pmtiles("bad.pmtiles", "{}").also { uri ->
            val file = File(uri.path!!)
            file.writeBytes(file.readBytes().also { it[127 + 3] = 50 })
        }
        assertThrows(InvalidMapException::class.java) {
            runBlocking { maps.acquireMap(badDirectory) }
        }
        runBlocking { maps.acquireMap() }!!.use {
            assertEquals("Alps", it.map.name)
            assertTrue(it.map.file.isFile)
        }
    }

    @Test
    fun replacedMapFileStaysUntilItsLeaseAndHoldClose() {
        val old = runBlocking { maps.acquireMap(valid("alps.pmtiles", "Alps")) }!!
        val hold = maps.retainMap(old.map)
        runBlocking { maps.acquireMap(valid("dolomites.pmtiles", "Dolomites")) }!!.close()

        assertEquals("Dolomites", runBlocking { maps.acquireMap() }!!.use { it.map.name })
        // The replaced file is still a readable archive while the lease and hold are open.
        RandomAccessFile(old.map.file, "r").use { assertTrue(PmTilesHeader.read(it).isVector) }
        old.close()
        assertTrue(old.map.file.isFile)
        hold.close()
        assertFalse(old.map.file.exists())
    }
}
