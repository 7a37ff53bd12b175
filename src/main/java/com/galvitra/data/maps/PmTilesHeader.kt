/*
 * Reads and validates the fixed 127-byte header at the start of a PMTiles version 3 archive opened
 * as a RandomAccessFile. read checks the magic text and version, then checks four offset/length
 * regions against the file size, then the compression, tile type, zoom and bounds. Any failure
 * throws InvalidMapException with a user-facing Italian message. The resulting data class holds
 * the byte regions and map properties.
 */
package com.galvitra.data.maps

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class PmTilesHeader(
    val metadataOffset: Long,
    val metadataLength: Int,
    val compression: Int,
    val tileType: Int,
    val minZoom: Int,
    val maxZoom: Int,
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val rootOffset: Long = 0L,
    val rootLength: Long = 0L,
    val leafOffset: Long = 0L,
    val leafLength: Long = 0L,
    val tileDataOffset: Long = 0L,
    val tileDataLength: Long = 0L
) {
    /**
     * Tile type 1 is MVT vector tiles; types 2 to 4 are raster formats.
     */
    val isVector: Boolean get() = tileType == 1

    companion object {
        const val SIZE = 127
        /**
         * Cap of 1 MiB (1,048,576 bytes) on metadataLength, enforced in read.
         */
        const val MAX_METADATA_BYTES = 1024 * 1024

        @Throws(IOException::class)
        fun read(file: RandomAccessFile): PmTilesHeader {
            // Without this guard, readFully would hit end of file on a short archive and throw a
            // plain EOFException.
            if (file.length() < SIZE) throw InvalidMapException("File PMTiles vuoto o incompleto.")
            val bytes = ByteArray(SIZE).also {
                file.seek(0)
                file.readFully(it)
            }
            // The first seven bytes must spell the ASCII magic text, and byte 7 must be the format
            // version 3.
            if (bytes.copyOfRange(0, 7).toString(Charsets.US_ASCII) != "PMTiles" || bytes[7].toInt() != 3) {
                throw InvalidMapException("Seleziona un archivio PMTiles versione 3.")
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Byte positions of the little-endian 64-bit offset and length of the root directory,
            // metadata, leaf directories and tile data.
            val offsets = listOf(8 to 16, 24 to 32, 40 to 48, 56 to 64)
            offsets.forEach { (offIndex, lenIndex) ->
                val offset = buffer.getLong(offIndex)
                val length = buffer.getLong(lenIndex)
                // Each region must lie inside the file, and a non-empty region may not start
                // inside the header. Comparing against file.length() - offset avoids overflowing
                // offset + length; for example, a 1000-byte file with offset 900 and length 200
                // fails because 200 > 100.
                if (
                    length < 0 ||
                    offset < 0 ||
                    offset > file.length() ||
                    length > file.length() - offset ||
                    length > 0 && offset < SIZE
                ) {
                    throw InvalidMapException("Archivio PMTiles incompleto o danneggiato.")
                }
            }
            // The root directory and tile data must be non-empty, and the root directory must end
            // by byte 16,384. For example, offset 127 with length 16,300 ends at 16,427 and is
            // rejected.
            if (
                buffer.getLong(16) <= 0L ||
                buffer.getLong(64) <= 0L ||
                buffer.getLong(8) + buffer.getLong(16) > 16_384L
            ) {
                throw InvalidMapException("Archivio PMTiles privo di tile validi.")
            }
            val metadataLength = buffer.getLong(32)
            if (metadataLength !in 0..MAX_METADATA_BYTES.toLong()) {
                throw InvalidMapException("Metadati della mappa troppo grandi.")
            }
            // Masking with 0xFF turns the signed byte into the range 0 to 255.
            val compression = bytes[97].toInt() and 0xFF
            if (compression !in 1..2) {
                throw InvalidMapException("Compressione non supportata: usa PMTiles senza compressione o Gzip.")
            }
            // Byte 97 above is the compression of directories and metadata; byte 98 is that of the
            // tiles, which must also be uncompressed (1) or gzip (2).
            val tileCompression = bytes[98].toInt() and 0xFF
            if (tileCompression !in 1..2) {
                throw InvalidMapException("Compressione non supportata: usa PMTiles senza compressione o Gzip.")
            }
            val tileType = bytes[99].toInt() and 0xFF
            if (tileType !in 1..4) {
                throw InvalidMapException("Tipo di mappa non supportato: usa MVT, PNG, JPEG o WebP.")
            }
            val minZoom = bytes[100].toInt() and 0xFF
            val maxZoom = bytes[101].toInt() and 0xFF
            // Bounds are signed 32-bit integers in units of 1e-7 degrees, so 123,456,789 becomes
            // 12.3456789.
            val west = buffer.getInt(102) / 10_000_000.0
            val south = buffer.getInt(106) / 10_000_000.0
            val east = buffer.getInt(110) / 10_000_000.0
            val north = buffer.getInt(114) / 10_000_000.0
            // This rejects inverted zoom ranges, zoom above 24, and coordinates out of range.
            // Boxes where west is not below east, or south is not below north, are also rejected.
            if (
                minZoom > maxZoom ||
                maxZoom > 24 ||
                west !in -180.0..180.0 ||
                east !in -180.0..180.0 ||
                south !in -90.0..90.0 ||
                north !in -90.0..90.0 ||
                west >= east ||
                south >= north
            ) {
                throw InvalidMapException("Estensione geografica o livelli di zoom non supportati.")
            }
            // metadataLength fits in an Int after the range check above. tileCompression is only
            // checked, not stored.
            return PmTilesHeader(
                rootOffset = buffer.getLong(8),
                rootLength = buffer.getLong(16),
                metadataOffset = buffer.getLong(24),
                metadataLength = metadataLength.toInt(),
                leafOffset = buffer.getLong(40),
                leafLength = buffer.getLong(48),
                tileDataOffset = buffer.getLong(56),
                tileDataLength = buffer.getLong(64),
                compression = compression,
                tileType = tileType,
                minZoom = minZoom,
                maxZoom = maxZoom,
                west = west,
                south = south,
                east = east,
                north = north
            )
        }
    }
}
