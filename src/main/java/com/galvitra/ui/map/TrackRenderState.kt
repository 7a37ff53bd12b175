package com.galvitra.ui.map

import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.MapOrientation
import com.galvitra.ui.theme.MapPalette
import org.maplibre.android.maps.MapLibreMap

/** Mutable rendering and camera state of the track map. */
internal class TrackRenderState(
    var styleReady: Boolean = false,
    var track: PreparedTrackOverlay? = null,
    var colors: MapPalette? = null,
    val recording: RecordingOverlay = RecordingOverlay(),
    /** Set once the map has been disposed. */
    var disposed: Boolean = false,
    var preserveRestoredCamera: Boolean = false,
    var initialized: Boolean = false,
    var location: LocationPoint? = null,
    var progressInitialized: Boolean = false,
    var drawnTrackPosition: TrackOverlayPosition? = null,
    var locationInitialized: Boolean = false,
    var followEnabled: Boolean = false,
    var lastCenterRequestId: Long = 0L,
    /** The latest accepted position. */
    var cameraLocation: LocationPoint? = null,
    val zoomPolicy: MapZoomPolicy = MapZoomPolicy(),
    var observedUserZoom: Double? = null,
    var lastZoomStepCount: Int = 0,
    /** Set when a user gesture suspends following. */
    var followSuspendedByGesture: Boolean = false,
    val bearingPolicy: CameraBearingPolicy = CameraBearingPolicy(),
    var orientation: MapOrientation? = null,
    var viewport: MapViewport = MapViewport(),
    var cameraPadding: ViewportPadding? = null,
    var automaticOverview: Boolean = true,
    var map: MapLibreMap? = null,
    var idleListener: MapLibreMap.OnCameraIdleListener? = null,
    var motion: MapMotionAnimator? = null,
    /** Installed after construction. */
    var interaction: ManualMapInteraction? = null,
)
