package com.galvitra.data.gpx

/**
 * Defaults: 20 MiB of input, 100,000 points, 1,000 segments, 512-character text fields.
 */
data class GpxLimits(
    val maxBytes: Long = 20L * 1024L * 1024L,
    val maxPoints: Int = 100_000,
    val maxSegments: Int = 1_000,
    val maxTextChars: Int = 512,
    val maxDepth: Int = 64,
)
