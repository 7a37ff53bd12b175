/*
 * Holds the byte, point, segment, text and nesting caps for GPX input. copyLimitedGpx copies a
 * stream through LimitedGpxInputStream, built with maxBytes and checkActive, using a 64 KiB
 * buffer.
 */
package com.galvitra.data.gpx

import java.io.InputStream
import java.io.OutputStream

data class GpxLimits(
    val maxBytes: Long = 20L * 1024L * 1024L,
    val maxPoints: Int = 100_000,
    val maxSegments: Int = 1_000,
    val maxTextChars: Int = 512,
    val maxDepth: Int = 64,
)

fun copyLimitedGpx(
    input: InputStream,
    output: OutputStream,
    limits: GpxLimits,
    checkActive: () -> Unit,
) {
    val limited = LimitedGpxInputStream(input, limits.maxBytes, checkActive)
    val buffer = ByteArray(65536)
    while (true) {
        val count = limited.read(buffer)
        // A negative count ends the copy; a zero count writes nothing and the loop reads again.
        if (count < 0) break
        output.write(buffer, 0, count)
    }
}
