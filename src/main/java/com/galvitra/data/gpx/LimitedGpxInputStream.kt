/*
 * Wraps a stream so that every read first calls checkActive, which lets the caller abort. Reading
 * more than maxBytes in total throws GpxParseException.
 */
package com.galvitra.data.gpx

import java.io.FilterInputStream
import java.io.InputStream

class LimitedGpxInputStream(
    input: InputStream,
    private val maxBytes: Long,
    private val checkActive: () -> Unit,
) : FilterInputStream(input) {
    private var used = 0L

    override fun read(): Int {
        checkActive()
        return super.read().also { if (it >= 0) account(1) }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        checkActive()
        // Allow one byte past the limit so oversized input is detected.
        val remaining = maxBytes - used + 1L
        // For example, with maxBytes 10 and used 10, remaining is 1. At most one byte is read,
        // used becomes 11, and account throws.
        val read = super.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (read > 0) account(read)
        return read
    }

    private fun account(read: Int) {
        used += read
        if (used > maxBytes) throw GpxParseException("GPX troppo grande. Limite: ${maxBytes / 1_048_576} MiB.")
    }
}
