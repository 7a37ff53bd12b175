/*
 * Hosts the map composable in a bare activity over a small offline map and a three-point track. It
 * then inspects what the composable hands to MapLibre: the style, GeoJSON sources, layers and
 * camera. Inputs live in Compose state fields, so a test changes them after show() and idles to
 * let the view recompose. show() waits for the track source before returning, and every test must
 * finish without the map reporting an error.
 */
package com.galvitra.ui.map

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.galvitra.AppDriver
import com.galvitra.data.maps.OfflineMap
import com.galvitra.data.maps.PmTilesHeader
import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.Track
import com.galvitra.domain.model.TrackPoint
import com.galvitra.domain.model.TrackSegment
import com.galvitra.navigation.RecordingChunk
import com.galvitra.ui.theme.LocalNavigatorPalette
import com.galvitra.ui.theme.MapPalette
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.maplibre.android.maps.MapView as MapLibreView

/**
 * Composes the map view over a small offline map and a track, then reads what it handed the
 * MapLibre stand-in: style, sources, layers and camera.
 */
@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    /**
     * Held in state so a test can swap the map and have the view recompose with it.
     */
    private val offlineMap = mutableStateOf(
        OfflineMap(
            File("test.pmtiles"),
            "Test",
            PmTilesHeader(0L, 0, 1, 1, 0, 15, 9.0, 45.0, 9.1, 45.1),
            setOf("water", "roads"),
            "Test data",
        )
    )
    /**
     * Three points from 45.02, 9.02 to 45.04, 9.05; their bounds decide where the overview camera
     * looks.
     */
    private val track = Track(
        "Walk",
        listOf(TrackSegment(listOf(TrackPoint(45.02, 9.02), TrackPoint(45.03, 9.03), TrackPoint(45.04, 9.05)))),
    )
    private val location = mutableStateOf<LocationPoint?>(null)
    private val position = mutableStateOf<TrackOverlayPosition?>(null)
    /**
     * Passed as zoomStepCount; changing it moves the camera zoom.
     */
    private val zoomSteps = mutableIntStateOf(0)
    private val chunks = mutableStateOf(emptyList<RecordingChunk>())
    /**
     * Every zoom the view reports through onUserZoomChanged, in order.
     */
    private val zooms = mutableListOf<Double>()
    /**
     * Errors the view reports; they must be empty after each test.
     */
    private val errors = mutableListOf<String>()
    private lateinit var palette: MapPalette
    private lateinit var map: MapLibreMap
    private lateinit var activity: ComponentActivity

    /**
     * Builds a fresh activity, sets the map as its content and captures the theme's map palette
     * from the composition for the style comparison.
     */
    private fun show() {
        AppDriver.resetHost()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            palette = LocalNavigatorPalette.current.map
            MapView(
                offlineMap = offlineMap.value,
                track = track,
                location = location.value,
                followEnabled = true,
                centerRequestId = 0L,
                onManualCameraMove = {},
                onError = { errors += it },
                modifier = Modifier.fillMaxSize(),
                zoomStepCount = zoomSteps.intValue,
                onUserZoomChanged = { zooms += it },
                trackOverlayPosition = position.value,
                recordingId = "recording",
                recordingChunks = chunks.value,
            )
        }
        AppDriver.idle()
        // getMapAsync hands over the MapLibre map once it is ready, and the wait below needs map
        // to be set.
        find(activity.window.decorView)!!.getMapAsync { map = it }
        // The gpx-lines source appearing in the style means the track has been drawn.
        AppDriver.waitUntil("the track on the map") {
            ::map.isInitialized && map.style?.getSource("gpx-lines") != null
        }
    }

    @After
    fun noErrors() = assertEquals(emptyList<String>(), errors)

    /**
     * Searches the view tree depth-first for the first MapLibre map view, returning null if there
     * is none.
     */
    private fun find(view: View): MapLibreView? = view as? MapLibreView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun style(): Style = map.style!!

    /**
     * Fails with a cast error if the source is missing or is not a GeoJSON source.
     */
    private fun geoJson(source: String) = (style().getSource(source) as GeoJsonSource).geoJson

    private fun fix(latitude: Double, longitude: Double) = LocationPoint(latitude, longitude, 5f, null, null, null)

    @Test
    fun drawsStyleTrackProgressAndLocation() {
        show()
        // The view uses exactly the style built for this map and palette.
        assertEquals(offlineMapStyle(offlineMap.value, palette), style().json)
        val line = (geoJson("gpx-lines") as FeatureCollection).features()!!.single().geometry() as LineString
        // A single line feature holds the track's longitudes in order.
        assertEquals(listOf(9.02, 9.03, 9.05), line.coordinates().map(Point::longitude))
        val markers = (geoJson("gpx-endpoints") as FeatureCollection).features()!!
        // There are two endpoint markers, start then finish.
        assertEquals(listOf("start", "finish"), markers.map { it.getStringProperty("marker") })
        // Without a location the overview fits the track, so the camera looks at its middle.
        assertEquals(45.03, map.cameraPosition.target!!.latitude, 0.001)
        assertEquals(9.035, map.cameraPosition.target!!.longitude, 0.001)

        // The future line starts at the position; the partial source covers the rest of its chunk.
        position.value = TrackOverlayPosition(500.0, 0)
        AppDriver.idle()
        // The future-line layer keeps only features whose start_distance is at least 500 m.
        assertEquals("[\">=\", [\"get\", \"start_distance\"], 500.0]", style().getLayer("gpx-future-line")!!.filter.toString())
        assertEquals(1, (geoJson("gpx-future-partial") as FeatureCollection).features()!!.size)

        location.value = fix(45.03, 9.03)
        AppDriver.idle(1_000)
        // The location source moves to each new fix.
        assertEquals(Point.fromLngLat(9.03, 45.03), (geoJson("current-location") as Feature).geometry())
        location.value = fix(45.04, 9.05)
        AppDriver.idle(2_000)
        assertEquals(Point.fromLngLat(9.05, 45.04), (geoJson("current-location") as Feature).geometry())
        // With following on, the camera ends on the newest fix.
        assertEquals(45.04, map.cameraPosition.target!!.latitude, 1e-6)
    }

    @Test
    fun zoomStepsMoveTheCameraAndFollowingKeepsTheZoom() {
        location.value = fix(45.03, 9.03)
        show()
        // Because a location is known before showing, the camera starts at the default follow
        // zoom.
        AppDriver.waitUntil("the camera on the location") { map.cameraPosition.zoom == DEFAULT_FOLLOW_ZOOM }
        zoomSteps.intValue = -2
        AppDriver.idle()
        // Two steps out give zoom 14, and it is reported once through onUserZoomChanged.
        assertEquals(14.0, map.cameraPosition.zoom, 1e-9)
        assertEquals(listOf(14.0), zooms)
        location.value = fix(45.031, 9.031)
        AppDriver.idle(2_000)
        assertEquals(45.031, map.cameraPosition.target!!.latitude, 1e-6)
        // A new fix moves the camera to it while the chosen zoom is kept.
        assertEquals(14.0, map.cameraPosition.zoom, 1e-9)
    }

    @Test
    fun drawsTheRecordedLine() {
        show()
        chunks.value = listOf(RecordingChunk(listOf(TrackPoint(45.05, 9.06), TrackPoint(45.06, 9.07))))
        AppDriver.idle()
        // Chunk 0 gets its own source, holding the chunk's points as one line.
        val line = geoJson("recorded-source-0") as LineString
        assertEquals(listOf(45.05, 45.06), line.coordinates().map(Point::latitude))
        // The outline layer comes before the line layer, so the line is drawn over its outline.
        assertEquals(listOf("recorded-outline-0", "recorded-line-0"), style().layers.map { it.id }.filter { it.startsWith("recorded") })
    }

    @Test
    fun anotherMapAtTheSamePlaceShowsItsNewView() {
        show()
        // The copy keeps the file and header and changes only the name and vector layers.
        offlineMap.value = offlineMap.value.copy(name = "Test 2", vectorLayers = setOf("water"))
        AppDriver.idle()
        // The map view found after the change must not be destroyed.
        assertFalse(find(activity.window.decorView)!!.isDestroyed)
    }
}
