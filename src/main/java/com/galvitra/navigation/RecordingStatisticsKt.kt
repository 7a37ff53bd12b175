@file:JvmName("RecordingStatisticsKt")

package com.galvitra.navigation

const val MAX_RECORDING_SAMPLE_GAP_MILLIS = 15_000L
const val MOVING_SPEED_METERS_PER_SECOND = 1f

/**
 * Returns null for non-finite speeds and for speeds outside 0 to 90 m/s inclusive.
 */
fun recordingSpeed(speed: Float?): Float? = speed?.takeIf { it.isFinite() && it in 0f..90f }
