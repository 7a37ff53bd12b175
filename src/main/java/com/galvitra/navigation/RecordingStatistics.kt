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
         * Folds the samples in list order through the accumulator. An empty list gives zero
         * distance and null for every other statistic.
         */
        fun calculate(samples: List<RecordingPointEntity>): RecordingStatistics {
            val accumulator = RecordingStatisticsAccumulator()
            samples.forEach(accumulator::add)
            return accumulator.snapshot()
        }
    }
}
