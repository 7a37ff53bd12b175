/*
 * Feeds GPX text to GpxParser from memory and checks both what it reads and what it refuses. The
 * first case has one track with two segments of two points and one point, and only the first point
 * carries elevation and time. The second expects GpxParseException for cut-off XML, a root that is
 * not gpx, a latitude out of range and a segment with no points.
 */
package com.galvitra.data.gpx

import android.app.Application
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpxParserTest {
    /**
     * byteInputStream encodes the string as UTF-8, so each case parses without touching the file
     * system.
     */
    private fun parse(xml: String) = GpxParser().parse(xml.byteInputStream())

    @Test
    fun readsNameSegmentsElevationAndTime() {
        val track = parse(
            """<?xml version="1.0"?>
            <gpx xmlns="http://www.topografix.com/GPX/1/1" version="1.1">
              <trk><name>Lake loop</name>
                <trkseg>
                  <trkpt lat="45.1" lon="9.2"><ele>120.5</ele><time>2024-05-01T10:00:00Z</time></trkpt>
                  <trkpt lat="45.2" lon="9.3"/>
                </trkseg>
                <trkseg><trkpt lat="45.3" lon="9.4"/></trkseg>
              </trk>
            </gpx>""",
        )
        assertEquals("Lake loop", track.name)
        // Segments keep their own point lists in file order, so the sizes read 2 then 1.
        assertEquals(listOf(2, 1), track.segments.map { it.points.size })
        val first = track.segments[0].points[0]
        assertEquals(120.5, first.elevation!!, 0.0)
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), first.timestamp)
    }

    @Test
    fun refusesBrokenOrForeignFiles() {
        assertThrows(GpxParseException::class.java) { parse("<gpx><trk><trkseg><trkpt lat=\"1\"") }
        assertThrows(GpxParseException::class.java) { parse("<kml><Placemark/></kml>") }
        // Latitude 95 lies past the 90 degree limit, so parsing must fail even though the XML is
        // well formed.
        assertThrows(GpxParseException::class.java) { parse("<gpx><trk><trkseg><trkpt lat=\"95\" lon=\"0\"/></trkseg></trk></gpx>") }
        // The XML is valid, but a track whose only segment is empty must still be refused.
        assertThrows(GpxParseException::class.java) { parse("<gpx><trk><trkseg/></trk></gpx>") }
    }
}
