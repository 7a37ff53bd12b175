/*
 * Holds the summary of a recorded track: distance, fastest point, elevation range and change, and
 * average speed while moving. calculate builds it by feeding samples in list order to a fresh
 * accumulator, so the samples must already be in recording order.
 */
package com.galvitra.navigation

import com.galvitra.data.database.RecordingPointEntity

data class RecordingStatistics(
    val totalDistanceMeters: Double = 0.0,
    val maximumSpeedPoint: RecordingPointEntity? = null,
    val minimumElevationMeters: Double? = null,
    val maximumElevationMeters: Double? = null,
    val elevationDifferenceMeters: Double? = null,
    val movingAverageSpeedMetersPerSecond: Double? = null,
    val startElevationMeters: Double? = null,
    val endElevationMeters: Double? = null,
) {
    companion object {
        /**
         * An empty list yields zero distance and null for every other value.
         */
        fun calculate(samples: List<RecordingPointEntity>): RecordingStatistics {
            val accumulator = RecordingStatisticsAccumulator()
            samples.forEach(accumulator::add)
            return accumulator.snapshot()
        }
    }
}

const val MAX_RECORDING_SAMPLE_GAP_MILLIS = 15_000L
const val MOVING_SPEED_METERS_PER_SECOND = 1f

/**
 * Keeps only finite speeds from 0 to 90 m/s, so null, NaN, negative or larger values all count as
 * no speed.
 */
fun recordingSpeed(speed: Float?): Float? = speed?.takeIf { it.isFinite() && it in 0f..90f }
