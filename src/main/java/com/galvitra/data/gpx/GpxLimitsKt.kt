@file:JvmName("GpxLimitsKt")

package com.galvitra.data.gpx

import java.io.InputStream
import java.io.OutputStream

/**
 * Uses the same maxBytes and checkActive as GpxParser.parse; neither stream is closed here.
 */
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
        if (count < 0) break
        output.write(buffer, 0, count)
    }
}
