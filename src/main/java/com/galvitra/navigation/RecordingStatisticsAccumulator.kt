/*
 * Builds recording statistics one sample at a time, so a live recording can read totals without
 * rescanning all its points. add updates distance, fastest point, elevation range and moving time
 * from each new sample and the one before it. snapshot can be called at any time and turns the
 * running totals into a RecordingStatistics.
 */
package com.galvitra.navigation

import com.galvitra.data.database.RecordingPointEntity

class RecordingStatisticsAccumulator {
    private var totalDistanceMeters = 0.0
    private var maximumSpeedPoint: RecordingPointEntity? = null
    private var minimumElevationMeters: Double? = null
    private var maximumElevationMeters: Double? = null
    private var previousPoint: RecordingPointEntity? = null
    /**
     * Distance uses only track points, while moving time and elevation change use every sample.
     */
    private var previousTrackPoint: RecordingPointEntity? = null
    private var firstElevationMeters: Double? = null
    private var movingMilliseconds = 0L
    private var movingDistanceMeters = 0.0

    fun add(point: RecordingPointEntity) {
        val previous = previousPoint
        if (previous == null) {
            // Only the very first sample sets the start elevation, so if it lacks a finite
            // elevation, the start and the elevation difference stay null.
            firstElevationMeters = point.elevation?.takeIf { it.isFinite() }
        }
        if (point.isTrackPoint) {
            // Points in different segments are not joined, so a gap between segments adds no
            // distance.
            previousTrackPoint
                ?.takeIf { it.segment == point.segment }
                ?.let { totalDistanceMeters += distanceMeters(it.latitude, it.longitude, point.latitude, point.longitude) }
            previousTrackPoint = point
        }
        val pointSpeed = recordingSpeed(point.speedMetersPerSecond)
        // A point is stored only with a valid speed, which makes the !! safe. A later point
        // replaces it only if strictly faster, so ties keep the earlier point.
        maximumSpeedPoint = maximumSpeedPoint
            ?.takeUnless { pointSpeed != null && pointSpeed > it.speedMetersPerSecond!! }
            ?: point.takeIf { pointSpeed != null }
        // NaN or infinite elevations are left out of the minimum and maximum.
        point.elevation?.takeIf { it.isFinite() }?.let { elevation ->
            minimumElevationMeters = minOf(minimumElevationMeters ?: elevation, elevation)
            maximumElevationMeters = maxOf(maximumElevationMeters ?: elevation, elevation)
        }
        // Moving time only counts short gaps where both neighbouring samples are moving; distance uses the mean speed.
        previous?.takeIf { it.segment == point.segment }?.let { lastPoint ->
            val elapsedMilliseconds = point.elapsedMillis - lastPoint.elapsedMillis
            val leftSpeed = recordingSpeed(lastPoint.speedMetersPerSecond)
            // Zero, negative or over-15-second gaps are skipped, as are pairs with either speed
            // under 1 m/s or invalid.
            if (elapsedMilliseconds in 1..MAX_RECORDING_SAMPLE_GAP_MILLIS &&
                leftSpeed != null && leftSpeed >= MOVING_SPEED_METERS_PER_SECOND &&
                pointSpeed != null && pointSpeed >= MOVING_SPEED_METERS_PER_SECOND
            ) {
                movingMilliseconds += elapsedMilliseconds
                // For speeds of 2 and 4 m/s over 5000 ms, this adds 3 × 5 = 15 m.
                movingDistanceMeters += (leftSpeed.toDouble() + pointSpeed) * 0.5 * elapsedMilliseconds / 1_000.0
            }
        }
        previousPoint = point
    }

    fun snapshot(): RecordingStatistics {
        // The end elevation comes from the last sample added, even when an earlier sample had a
        // valid elevation.
        val endElevationMeters = previousPoint?.elevation?.takeIf { it.isFinite() }
        val startElevationMeters = firstElevationMeters
        return RecordingStatistics(
            totalDistanceMeters = totalDistanceMeters,
            maximumSpeedPoint = maximumSpeedPoint,
            minimumElevationMeters = minimumElevationMeters,
            maximumElevationMeters = maximumElevationMeters,
            elevationDifferenceMeters = if (startElevationMeters != null && endElevationMeters != null) {
                // For a start of 120 m and an end of 95 m, this gives −25 m.
                endElevationMeters - startElevationMeters
            } else {
                null
            },
            movingAverageSpeedMetersPerSecond = if (movingMilliseconds > 0L) {
                // For 15 m over 5000 ms of moving time, this gives 3 m/s. With no moving time it
                // stays null rather than dividing by zero.
                movingDistanceMeters / (movingMilliseconds / 1_000.0)
            } else {
                null
            },
            startElevationMeters = startElevationMeters,
            endElevationMeters = endElevationMeters,
        )
    }
}
