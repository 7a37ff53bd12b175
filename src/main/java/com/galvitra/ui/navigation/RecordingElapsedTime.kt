/*
 * Formats a recording's elapsed milliseconds as zero-padded hours, minutes and seconds.
 */
package com.galvitra.ui.navigation

import java.util.Locale

/**
 * Null or negative input gives null, and partial seconds are dropped, so 3,725,999 ms becomes
 * 01:02:05.
 */
fun recordingElapsedText(milliseconds: Long?): String? =
    milliseconds?.takeIf { it >= 0L }?.let { value ->
        val seconds = value / 1_000L
        String.format(
            Locale.ROOT,
            "%02d:%02d:%02d",
            seconds / 3_600L,
            (seconds / 60L) % 60L,
            seconds % 60L,
        )
    }
