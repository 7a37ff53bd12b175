/*
 * Walks a PMTiles directory chain from the root and rejects malformed or out-of-range directories.
 * validate drives the walk; read fetches and decompresses each directory, and decode parses it.
 * Every failure goes through invalid and becomes an InvalidMapException. checkActive is invoked
 * before each level and each decompression read.
 */
package com.galvitra.data.maps

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.GZIPInputStream

object PmTilesDirectoryValidator {
    private const val MAX_DIRECTORY_BYTES = 4 * 1024 * 1024
    private const val MAX_DEPTH = 8
    private const val MAX_ENTRIES = 100_000

    fun validate(
        file: RandomAccessFile,
        header: PmTilesHeader,
        checkActive: () -> Unit = {}
    ) {
        // Highest tile id reachable with zoom levels 0..maxZoom.
        val maxTileId = ((1L shl ((header.maxZoom + 1) * 2)) - 1L) / 3L - 1L
        // For maxZoom 1 the formula gives (16 - 1) / 3 - 1 = 4, the last of the five tiles at
        // zooms 0 and 1. Each (offset, length) pair is recorded so a leaf pointing back to an
        // earlier directory is rejected instead of looping.
        val visited = mutableSetOf<Pair<Long, Long>>()
        var offset = header.rootOffset
        var length = header.rootLength
        // Leaving this loop means MAX_DEPTH levels held only leaf entries.
        repeat(MAX_DEPTH) {
            checkActive()
            if (!visited.add(offset to length)) invalid("riferimenti circolari")
            val bytes = read(file, offset, length, header.compression, checkActive)
            val entries = decode(bytes, maxTileId)
            entries.forEach { entry ->
                val limit = if (entry.run == 0L) header.leafLength else header.tileDataLength
                if (entry.offset > limit || entry.length > limit - entry.offset) {
                    invalid("riferimento fuori dalla sezione")
                }
            }
            // Any tile entry ends the walk; all-leaf directories descend through their first
            // entry, which exists because decode requires at least one.
            if (entries.any { it.run > 0L }) return
            val first = entries.first()
            offset = header.leafOffset + first.offset
            length = first.length
        }
        invalid("troppi livelli di directory")
    }

    private fun read(
        file: RandomAccessFile,
        offset: Long,
        length: Long,
        compression: Int,
        checkActive: () -> Unit
    ): ByteArray {
        // The range check guarantees the later toInt fits and bounds the allocation.
        if (length !in 1..MAX_DIRECTORY_BYTES.toLong()) invalid("directory troppo grande o vuota")
        file.seek(offset)
        val compressed = ByteArray(length.toInt())
        file.readFully(compressed)
        // Compression 1 returns the bytes unchanged; any other value is decompressed as gzip.
        if (compression == 1) return compressed
        return try {
            GZIPInputStream(ByteArrayInputStream(compressed)).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    checkActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Caps the decompressed size without computing a sum that could overflow.
                    if (count > MAX_DIRECTORY_BYTES - output.size()) invalid("directory decompressa troppo grande")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } catch (error: IOException) {
            throw InvalidMapException("Directory PMTiles non leggibile: ${error.message}")
        }
    }

    private fun decode(bytes: ByteArray, maxTileId: Long): List<Entry> {
        var cursor = 0

        // Base-128 varint, least significant group first, at most 9 bytes.
        fun readVarint(): Long {
            var value = 0L
            // Shifts 0 to 56 allow nine bytes; a ninth byte still carrying the continuation bit is
            // rejected.
            for (shift in 0..56 step 7) {
                if (cursor >= bytes.size) invalid("directory troncata")
                val byte = bytes[cursor++].toInt() and 0xff
                value = value or ((byte and 0x7f).toLong() shl shift)
                if (byte < 0x80) return value
            }
            invalid("numero fuori intervallo")
        }

        val count = readVarint()
        // Every entry needs four varints of at least one byte each, so 12 remaining bytes allow at
        // most 3 entries.
        if (count !in 1..MAX_ENTRIES.toLong() || count > (bytes.size - cursor) / 4) {
            invalid("numero di voci non valido")
        }
        val entryCount = count.toInt()
        val tileIds = LongArray(entryCount)
        var tileId = 0L
        repeat(entryCount) { index ->
            val delta = readVarint()
            // Tile ids are delta-coded; after the first, deltas must be positive, so ids 5 then
            // delta 0 fail, and the sum may not pass maxTileId.
            if ((index > 0 && delta == 0L) || delta > maxTileId - tileId) invalid("ordine dei tile non valido")
            tileId += delta
            tileIds[index] = tileId
        }
        val runs = LongArray(entryCount) {
            readVarint()
        }
        val lengths = LongArray(entryCount) {
            val value = readVarint()
            if (value == 0L) invalid("lunghezza nulla")
            value
        }
        val offsets = LongArray(entryCount)
        repeat(entryCount) { index ->
            val value = readVarint()
            // Stored offsets are offset + 1; zero means directly after the previous entry, so
            // offset 100 length 20 gives 120. The first entry cannot use zero.
            offsets[index] = if (value > 0) value - 1L else {
                if (index == 0 || lengths[index - 1] > Long.MAX_VALUE - offsets[index - 1]) {
                    invalid("offset non valido")
                }
                offsets[index - 1] + lengths[index - 1]
            }
        }
        // Every byte must be consumed by the four columns.
        if (cursor != bytes.size) invalid("dati inattesi nella directory")
        return List(entryCount) { index ->
            if (runs[index] > 0 && runs[index] - 1L > maxTileId - tileIds[index]) invalid("intervallo tile non valido")
            if (runs[index] > 0 && index + 1 < entryCount && runs[index] > tileIds[index + 1] - tileIds[index]) {
                invalid("intervalli tile sovrapposti")
            }
            Entry(tileIds[index], runs[index], lengths[index], offsets[index])
        }
    }

    /**
     * Returning Nothing lets callers use it inside expressions and as a branch end.
     */
    private fun invalid(reason: String): Nothing =
        throw InvalidMapException("Directory PMTiles non valida: $reason.")

    /**
     * offset is relative to the leaf or tile-data section, chosen by run.
     */
    private data class Entry(
        val tileId: Long,
        val run: Long,
        val length: Long,
        val offset: Long
    )
}
