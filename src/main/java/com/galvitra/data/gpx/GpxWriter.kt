/*
 * Serializes a recording's points as a GPX 1.1 document with one track. write streams the XML in
 * this order: the track name, then a summary block in the extension namespace that writeSummary
 * builds from RecordingStatistics, then the track points grouped into trkseg elements by segment
 * number. field writes one namespaced text element and is shared by both parts. Only points
 * flagged isTrackPoint are written as trkpt, but the statistics are calculated from the whole
 * list.
 */
package com.galvitra.data.gpx

import android.util.Xml
import com.galvitra.data.database.RecordingPointEntity
import com.galvitra.navigation.RecordingStatistics
import com.galvitra.navigation.recordingSpeed
import java.io.OutputStream
import java.time.Instant
import org.xmlpull.v1.XmlSerializer

object GpxWriter {
    private const val GPX_NS = "http://www.topografix.com/GPX/1/1"
    const val EXTENSION_NAMESPACE = "urn:gpxdev:recording:1"

    /**
     * Points are expected in segment order, because a new trkseg opens whenever the segment number
     * changes. For example, segments 1,1,2,1 produce three trkseg elements. A null endedAtMillis
     * leaves out endedAt.
     */
    fun write(output: OutputStream, name: String, points: List<RecordingPointEntity>, startedAtMillis: Long, endedAtMillis: Long?) {
        val xml = Xml.newSerializer()
        xml.setOutput(output, "UTF-8")
        xml.startDocument("UTF-8", true)

        // The prefixes must be registered before the gpx start tag so that both namespace
        // declarations are written on the root element.
        xml.setPrefix("", GPX_NS)
        xml.setPrefix("gpxdev", EXTENSION_NAMESPACE)
        xml.startTag(GPX_NS, "gpx").attribute(null, "version", "1.1").attribute(null, "creator", "GPXdev")
        xml.startTag(GPX_NS, "trk")
        xml.startTag(GPX_NS, "name").text(name).endTag(GPX_NS, "name")
        xml.startTag(GPX_NS, "extensions")
        writeSummary(xml, points, startedAtMillis, endedAtMillis)
        xml.endTag(GPX_NS, "extensions")
        // Null means no trkseg is open yet. If the list has no track points, no trkseg is written
        // at all.
        var currentSegment: Int? = null
        points.forEach { point ->
            if (!point.isTrackPoint) return@forEach
            if (currentSegment == null || currentSegment != point.segment) {
                if (currentSegment != null) xml.endTag(GPX_NS, "trkseg")
                xml.startTag(GPX_NS, "trkseg")
                currentSegment = point.segment
            }
            xml.startTag(GPX_NS, "trkpt")
                .attribute(null, "lat", point.latitude.toString())
                .attribute(null, "lon", point.longitude.toString())
            point.elevation?.let { xml.startTag(GPX_NS, "ele").text(it.toString()).endTag(GPX_NS, "ele") }
            xml.startTag(GPX_NS, "time").text(Instant.ofEpochMilli(point.timestampMillis).toString()).endTag(GPX_NS, "time")
            // The per-point extensions element appears only when recordingSpeed returns a non-null
            // speed.
            recordingSpeed(point.speedMetersPerSecond)?.let { speed ->
                xml.startTag(GPX_NS, "extensions")
                field(xml, "speedMetersPerSecond", speed)
                xml.endTag(GPX_NS, "extensions")
            }
            xml.endTag(GPX_NS, "trkpt")
        }
        // This closes the last segment left open by the loop.
        if (currentSegment != null) xml.endTag(GPX_NS, "trkseg")
        xml.endTag(GPX_NS, "trk")
        xml.endTag(GPX_NS, "gpx").endDocument()
        // The stream is flushed but not closed, so the caller still owns it and must close it.
        xml.flush()
    }

    private fun writeSummary(xml: XmlSerializer, points: List<RecordingPointEntity>, started: Long, ended: Long?) {
        val stats = RecordingStatistics.calculate(points)
        xml.startTag(EXTENSION_NAMESPACE, "RecordingSummary")
        field(xml, "startedAt", Instant.ofEpochMilli(started))
        ended?.let { field(xml, "endedAt", Instant.ofEpochMilli(it)) }
        field(xml, "totalDistanceMeters", stats.totalDistanceMeters)
        // The maximum-speed point is written as attributes on one empty element rather than as
        // child fields.
        stats.maximumSpeedPoint?.let { point ->
            xml.startTag(EXTENSION_NAMESPACE, "maximumSpeed")
                .attribute(null, "metersPerSecond", point.speedMetersPerSecond.toString())
                .attribute(null, "latitude", point.latitude.toString())
                .attribute(null, "longitude", point.longitude.toString())
                .attribute(null, "time", Instant.ofEpochMilli(point.timestampMillis).toString())
            xml.endTag(EXTENSION_NAMESPACE, "maximumSpeed")
        }
        stats.minimumElevationMeters?.let { field(xml, "minimumElevationMeters", it) }
        stats.maximumElevationMeters?.let { field(xml, "maximumElevationMeters", it) }
        stats.elevationDifferenceMeters?.let { field(xml, "elevationDifferenceMeters", it) }
        stats.movingAverageSpeedMetersPerSecond?.let { field(xml, "movingAverageSpeedMetersPerSecond", it) }
        xml.endTag(EXTENSION_NAMESPACE, "RecordingSummary")
    }

    /**
     * The element text comes from toString, so Instant values appear in ISO-8601 form.
     */
    private fun field(xml: XmlSerializer, name: String, value: Any) {
        xml.startTag(EXTENSION_NAMESPACE, name).text(value.toString()).endTag(EXTENSION_NAMESPACE, name)
    }
}
