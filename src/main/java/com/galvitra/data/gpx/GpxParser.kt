/*
 * Parses a GPX document into a Track with a streaming SAX reader, enforcing the caps in GpxLimits.
 * parse configures the reader, sends content, error and lexical events to one TrackHandler, and
 * reads the input through LimitedGpxInputStream. TrackHandler keeps a stack of element names and
 * acts only on exact paths from the gpx root, moving points into segments as elements close. Only
 * after parsing finishes without error does track() check the result and return it.
 */
package com.galvitra.data.gpx

import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import com.galvitra.domain.model.TrackSegment
import java.io.InputStream
import java.time.Instant
import java.time.format.DateTimeParseException
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import kotlin.math.abs
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.DefaultHandler2

class GpxParser(private val limits: GpxLimits = GpxLimits()) {
    /**
     * checkActive runs on every start tag and text chunk and is also given to the input wrapper,
     * so an exception it throws stops the parse.
     */
    fun parse(input: InputStream, checkActive: () -> Unit = {}): Track {
        val handler = TrackHandler(limits, checkActive)
        try {
            val factory = SAXParserFactory.newInstance().apply {
                isNamespaceAware = true
            }
            val reader = factory.newSAXParser().xmlReader.apply {
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                // Registering the handler as lexical handler is what makes startDTD fire, so any
                // DOCTYPE is rejected there.
                setProperty("http://xml.org/sax/properties/lexical-handler", handler)
                contentHandler = handler
                errorHandler = handler
            }
            reader.parse(InputSource(LimitedGpxInputStream(input, limits.maxBytes, checkActive)))
        } catch (exception: ParserConfigurationException) {
            throw GpxParseException("Parser XML non disponibile.", exception)
        } catch (exception: SAXException) {
            // Limit and validation failures in the handler are raised as SAXException, so their
            // text ends up in this message; other exception types are not caught here.
            throw GpxParseException("GPX non valido: ${exception.message ?: "errore XML"}.", exception)
        }
        return handler.track()
    }

    private class TrackHandler(
        private val limits: GpxLimits,
        private val checkActive: () -> Unit,
    ) : DefaultHandler2() {
        /**
         * Stack of local names from the root down. Elements from another namespace are pushed as a
         * placeholder, so nothing in their subtree matches any path.
         */
        private val path = ArrayList<String>()
        private val segments = ArrayList<TrackSegment>()
        private var pointCount = 0
        private var segmentCount = 0
        private var rootNamespace: String? = null
        private var name: String? = null
        /**
         * points, point and text are non-null only while the matching trkseg, trkpt or
         * name/ele/time element is open.
         */
        private var points: MutableList<TrackPoint>? = null
        private var point: TrackPoint? = null
        private var text: StringBuilder? = null

        override fun startDTD(name: String?, publicId: String?, systemId: String?) {
            throw SAXException("I documenti con DTD non sono supportati")
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            checkActive()
            // The check runs before the push, so with the default of 64 an element at depth 64 is
            // allowed and a 65th level throws.
            if (path.size >= limits.maxDepth) throw SAXException("Struttura GPX troppo annidata")
            if (path.isEmpty()) {
                // The first element fixes the namespace that every later GPX element must share,
                // whatever it is, including none.
                if (localName != "gpx") throw SAXException("Elemento principale GPX mancante")
                rootNamespace = uri
            }
            // Elements outside the root namespace are treated as opaque extensions.
            path += if (uri == rootNamespace) localName else "#extension"
            when {
                // Segments are counted even when empty; with maxSegments 1000, the 1001st trkseg
                // throws.
                path.at("gpx", "trk", "trkseg") -> {
                    segmentCount++
                    if (segmentCount > limits.maxSegments) {
                        throw SAXException("Troppi segmenti GPX. Limite: ${limits.maxSegments}")
                    }
                    points = ArrayList()
                }
                path.at("gpx", "trk", "trkseg", "trkpt") -> {
                    pointCount++
                    if (pointCount > limits.maxPoints) {
                        throw SAXException("Troppi punti GPX. Limite: ${limits.maxPoints}. Dividi o semplifica la traccia")
                    }
                    point = TrackPoint(
                        latitude = attributes.getValue("lat").coordinate(-90.0, 90.0, "latitudine"),
                        longitude = attributes.getValue("lon").coordinate(-180.0, 180.0, "longitudine"),
                    )
                }
                path.at("gpx", "trk", "name") || path.at("gpx", "trk", "trkseg", "trkpt", "ele") ||
                    path.at("gpx", "trk", "trkseg", "trkpt", "time") -> text = StringBuilder()
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            checkActive()
            // The chunk is compared with the room still left instead of adding the lengths. With
            // 512 allowed and 500 buffered, a 20-char chunk exceeds the 12 left and throws, even
            // if it is whitespace that trim would drop.
            if (text?.let { length > limits.maxTextChars - it.length } == true) {
                throw SAXException("Campo GPX troppo lungo. Limite: ${limits.maxTextChars} caratteri")
            }
            text?.append(ch, start, length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text?.toString()?.trim()
            when {
                path.at("gpx", "trk", "name") -> {
                    // Only the first non-blank track name is kept, even across several trk
                    // elements.
                    if (name == null && !value.isNullOrEmpty()) name = value
                    text = null
                }
                path.at("gpx", "trk", "trkseg", "trkpt", "ele") -> {
                    if (!value.isNullOrEmpty()) {
                        point = point!!.copy(
                            elevation = value.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
                                ?: throw SAXException("Quota non valida"),
                        )
                    }
                    text = null
                }
                path.at("gpx", "trk", "trkseg", "trkpt", "time") -> {
                    if (!value.isNullOrEmpty()) {
                        point = point!!.copy(
                            timestamp = try {
                                Instant.parse(value)
                            } catch (_: DateTimeParseException) {
                                throw SAXException("Orario non valido")
                            },
                        )
                    }
                    text = null
                }
                path.at("gpx", "trk", "trkseg", "trkpt") -> {
                    // The point is added only when trkpt closes, after its ele and time children
                    // have been applied.
                    points!!.add(point!!)
                    point = null
                }
                path.at("gpx", "trk", "trkseg") -> {
                    segments.add(TrackSegment(points!!.toList()))
                    points = null
                }
            }
            path.removeAt(path.lastIndex)
        }

        fun track(): Track {
            // Empty segments are allowed as long as some segment has a point. Otherwise this
            // throws directly, outside the SAX wrapping in parse.
            if (segments.none { it.points.isNotEmpty() }) {
                throw GpxParseException("Il GPX non contiene punti traccia.")
            }
            return Track(name, segments.toList())
        }

        /**
         * Matches the whole stack exactly, so a name nested deeper or shallower than the given
         * path never matches.
         */
        private fun List<String>.at(vararg expected: String): Boolean =
            size == expected.size && expected.indices.all { this[it] == expected[it] }

        private fun String?.coordinate(min: Double, max: Double, label: String): Double {
            val value = this?.toDoubleOrNull()
            // abs rejects NaN and infinities before the range check; a latitude of 91 or a missing
            // attribute also throws.
            if (value == null || abs(value) > Double.MAX_VALUE || value !in min..max) {
                throw SAXException("${label.replaceFirstChar { it.uppercase() }} non valida")
            }
            return value
        }
    }
}
