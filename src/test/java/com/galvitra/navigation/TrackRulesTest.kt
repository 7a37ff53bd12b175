/*
 * Checks track arithmetic without Android: bearing differences and normalisation across north, and
 * how a progress calculator matches fixes to a track made of separate segments.
 */
package com.galvitra.navigation

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import com.galvitra.domain.model.TrackSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrackRulesTest {
    @Test
    fun bearingsWrapAroundNorth() {
        // The signed turn from 350° to 10° is +20°, the short way through north, not −340°; the
        // reverse turn is −20°.
        assertEquals(20.0, bearingDifference(350.0, 10.0), 1e-9)
        assertEquals(-20.0, bearingDifference(10.0, 350.0), 1e-9)
        assertEquals(350.0, normalizeBearing(-10f), 1e-9)
        assertEquals(10.0, normalizeBearing(370.0), 1e-9)
        // From 179.9°E to 179.9°W is a short step east across the antimeridian.
        assertEquals(90.0, bearingDegrees(0.0, 179.9, 0.0, -179.9), 0.01)
    }

    @Test
    fun progressLeavesOutTheGapBetweenSegments() {
        // Two 100 m segments 400 m apart, on one meridian.
        fun at(meters: Double) = TrackPoint(45.0 + meters / 111_195.0, 9.0)
        val calculator = TrackProgressCalculator(
            Track("Gap", listOf(TrackSegment(listOf(at(0.0), at(100.0))), TrackSegment(listOf(at(500.0), at(600.0))))),
        )
        fun fix(meters: Double, second: Long) =
            LocationPoint(45.0 + meters / 111_195.0, 9.0, 5f, 1f, 0f, null, second * 1_000_000_000L)
        // The total is 100 m + 100 m; the 400 m gap between the segment ends is not counted.
        assertEquals(200.0, calculator.totalDistanceMeters, 0.5)

        // In the gap nothing matches, yet the distance to the track is known.
        val gap = calculator.progress(fix(300.0, 1))!!
        assertEquals(TrackMatchStatus.OFF_TRACK, gap.matchStatus)
        // From 300 m, the nearest track ends, at 100 m and 500 m, are both 200 m away.
        assertEquals(200.0, gap.distanceFromTrackMeters!!, 0.5)
        assertNull(gap.travelledDistanceMeters)

        val second = calculator.progress(fix(550.0, 2))!!
        assertEquals(TrackMatchStatus.MATCHED, second.matchStatus)
        assertEquals(1, second.matchedSegmentIndex)
        // The fix lies 50 m into the second segment: 100 m for the whole first segment plus 50 m
        // gives 150 m, which leaves 50 m to go.
        assertEquals(150.0, second.travelledDistanceMeters!!, 0.5)
        assertEquals(50.0, second.remainingDistanceMeters!!, 0.5)
    }
}
