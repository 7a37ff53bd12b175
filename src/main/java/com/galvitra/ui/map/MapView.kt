/*
 * Hosts a MapLibre view that renders an offline map file and draws a prepared track, its progress
 * marker, the user location and recording chunks on top, while steering the camera between follow
 * mode, an automatic overview and user zoom. Composition values are mirrored into updated-state
 * holders so map callbacks that fire later read the latest inputs without rebuilding the view. The
 * style-load callback runs the first full apply pass, and the AndroidView update lambda reruns the
 * same apply functions on every recomposition once the style is ready. A shared TrackRenderState
 * records what has already been drawn, so each apply function can skip unchanged input. A
 * lifecycle observer forwards start, resume, pause and stop to the view, and disposal tears
 * everything down in a fixed order.
 */
package com.galvitra.ui.map

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galvitra.NavigatorApplication
import com.galvitra.R
import com.galvitra.data.maps.OfflineMap
import com.galvitra.domain.model.LocationPoint
import com.galvitra.domain.model.MapOrientation
import com.galvitra.domain.model.Track
import com.galvitra.navigation.RecordingChunk
import com.galvitra.navigation.bearingDifference
import com.galvitra.ui.theme.LocalNavigatorPalette
import com.galvitra.ui.theme.MapPalette
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Slot in the saved camera array that holds the overview flag. The array is written by the idle
 * listener as latitude, longitude, zoom, bearing, tilt, then 1.0 when the automatic overview is
 * active or 0.0 otherwise.
 */
private const val SAVED_OVERVIEW_INDEX = 5

/**
 * centerRequestId and zoomStepCount act as commands: the view compares each one with the last
 * value it handled. A new center request id recenters the map once. A changed step count zooms by
 * the difference between the two counts.
 */
@Composable
fun MapView(
    offlineMap: OfflineMap,
    track: Track?,
    location: LocationPoint?,
    followEnabled: Boolean,
    centerRequestId: Long,
    onManualCameraMove: () -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    orientation: MapOrientation = MapOrientation.NORTH_UP,
    userZoom: Double? = null,
    zoomStepCount: Int = 0,
    onUserZoomChanged: (Double) -> Unit = {},
    overlayInsets: ViewportPadding = ViewportPadding(),
    trackOverlayPosition: TrackOverlayPosition? = null,
    recordingId: String? = null,
    recordingChunks: List<RecordingChunk> = emptyList(),
    colors: MapPalette = LocalNavigatorPalette.current.map
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val density = resources.displayMetrics.density
    val locationColor = colors.location
    val locationOutlineColor = colors.locationOutline
    // Rebuilt only when density or the two location colors change. Other palette changes keep the
    // cached bitmap.
    val directionImage = remember(density, locationColor, locationOutlineColor) {
        locationDirectionImage(density, colors)
    }
    // Read inside the style callback, which can run after later recompositions, so the callback
    // adds the newest bitmap rather than the first one.
    val currentDirectionImage = rememberUpdatedState(directionImage)
    // Loaded once per resources and context, then registered with the style by id when the style
    // finishes loading.
    val trackImages = remember(resources, context) {
        mapOf(
            TRACK_ARROW_IMAGE to resources.getDrawable(
                R.drawable.ic_track_arrow,
                context.theme
            ),
            TRACK_START_IMAGE to resources.getDrawable(R.drawable.ic_track_start, context.theme),
            TRACK_FINISH_IMAGE to resources.getDrawable(R.drawable.ic_track_finish, context.theme),
            TRACK_LOOP_IMAGE to resources.getDrawable(R.drawable.ic_track_loop, context.theme)
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each new key calls retainMap again. The returned holder is closed as the last step of
    // onDispose, after the view is destroyed.
    val mapFile = remember(context, offlineMap, lifecycle) {
        RememberedMapFile(
            (context.applicationContext as NavigatorApplication)
                .offlineMapRepository
                .retainMap(offlineMap)
        )
    }
    // Prepares the overlay off the main thread and restarts whenever track changes. Until the
    // first result arrives the value is null. After that, the previous overlay stays shown until
    // the new one replaces it.
    val preparedTrack by produceState<PreparedTrackOverlay?>(null, track) {
        value = withContext(Dispatchers.Default) { preparedTrackOverlay(track) }
    }
    // Keyed on the map file path, so opening a different file starts without a saved camera. A
    // non-null value holds the six-slot array written by the idle listener.
    var savedCamera by rememberSaveable(offlineMap.file.absolutePath) {
        mutableStateOf<DoubleArray?>(null)
    }
    // Stays zero until the first layout. Both the follow and overview camera steps return early on
    // a zero size, so nothing is framed before the view has real dimensions.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    val viewport = MapViewport(viewportSize.width, viewportSize.height, overlayInsets)

    // The holders below let the listeners and the animator created inside getMapAsync read current
    // parameters. Without them those closures would keep the values from the composition that
    // created the view.
    val reportError = rememberUpdatedState(onError)
    val currentColors = rememberUpdatedState(colors)
    val currentTrack = rememberUpdatedState(preparedTrack)
    val currentTrackPosition = rememberUpdatedState(trackOverlayPosition)
    val currentRecordingId = rememberUpdatedState(recordingId)
    val currentRecordingChunks = rememberUpdatedState(recordingChunks)
    val currentLocation = rememberUpdatedState(location)
    val currentFollow = rememberUpdatedState(followEnabled)
    val currentCenterRequest = rememberUpdatedState(centerRequestId)
    val currentOrientation = rememberUpdatedState(orientation)
    val currentViewport = rememberUpdatedState(viewport)
    val manualCameraMove = rememberUpdatedState(onManualCameraMove)
    val currentUserZoom = rememberUpdatedState(userZoom)
    val currentZoomStepCount = rememberUpdatedState(zoomStepCount)
    val userZoomChanged = rememberUpdatedState(onUserZoomChanged)
    // Shares its keys with mapView, so each new view gets fresh render state. Without a saved
    // camera the overview starts on. With one, it starts on only when slot 5 is exactly 1.0. For
    // example, a saved array ending in 0.0, or one shorter than six slots, starts with the
    // overview off.
    val rendered = remember(context, offlineMap, lifecycle) {
        TrackRenderState(
            lastCenterRequestId = centerRequestId,
            zoomPolicy = MapZoomPolicy(userZoom),
            observedUserZoom = userZoom,
            lastZoomStepCount = zoomStepCount,
            // Only course-up restores the saved camera bearing.
            bearingPolicy = CameraBearingPolicy(
                initialBearing = savedCamera
                    ?.takeIf { orientation == MapOrientation.COURSE_UP }
                    ?.getOrNull(3)
            ),
            orientation = orientation,
            automaticOverview = savedCamera?.getOrNull(SAVED_OVERVIEW_INDEX)?.equals(1.0)
                ?: (savedCamera == null)
        )
    }
    // The camera captured here is applied once, after the style loads, on top of the initial track
    // fit.
    val mapView = remember(context, offlineMap, lifecycle) {
        val restoredCamera = savedCamera
        MapLibre.getInstance(context)
        // Tells MapLibre the device is disconnected, because all tiles come from the local
        // archive.
        MapLibre.setConnected(false)
        MapView(context).apply {
            // Lets the file holder mark the render state disposed, which stops pending callbacks,
            // and destroy this view.
            mapFile.destroyAbandoned = {
                rendered.disposed = true
                onDestroy()
            }
            // onCreate must run before the start and resume calls forwarded by the lifecycle
            // observer below.
            onCreate(null)
            // Load failures that arrive after disposal are dropped, so onError is never called for
            // a map that has been torn down.
            addOnDidFailLoadingMapListener { message ->
                if (!rendered.disposed) reportError.value(message)
            }
            // The callback can arrive after the composable has left, so it checks disposed before
            // touching any state.
            getMapAsync { map ->
                if (rendered.disposed) return@getMapAsync
                rendered.map = map
                // Gesture wiring. Picking a zoom level ends the automatic overview and reports the
                // zoom after the policy clamps it to the map's range. Panning also suspends follow
                // until follow is toggled, recentered or the orientation changes. When a gesture
                // ends, zoom steps deferred during it are applied and the follow camera is
                // re-evaluated. cameraLocation is cleared first, so that pass treats the move as
                // forced.
                val manualInteraction = ManualMapInteraction(
                    map = map,
                    post = { action -> post { action() } },
                    onZoomSelected = { zoom ->
                        rendered.automaticOverview = false
                        userZoomChanged.value(rendered.zoomPolicy.select(
                            zoom,
                            map.minZoomLevel,
                            map.maxZoomLevel
                        ))
                    },
                    onPan = {
                        rendered.automaticOverview = false
                        rendered.followSuspendedByGesture = true
                        manualCameraMove.value()
                    },
                    onZoomFinished = {
                        rendered.cameraLocation = null
                        applyZoomSteps(
                            map,
                            currentZoomStepCount.value,
                            rendered,
                            userZoomChanged.value,
                            reportError.value
                        )
                        applyFollowCamera(
                            map = map,
                            location = rendered.location,
                            followEnabled = currentFollow.value,
                            centerRequestId = currentCenterRequest.value,
                            orientation = currentOrientation.value,
                            viewport = currentViewport.value,
                            offlineMap = offlineMap,
                            track = currentTrack.value,
                            rendered = rendered,
                            onError = reportError.value
                        )
                    },
                    onGestureStarted = { rendered.motion?.cancelCamera() }
                )
                rendered.interaction = manualInteraction
                map.uiSettings.setLogoEnabled(false)
                map.uiSettings.setAttributionEnabled(false)
                map.uiSettings.setCompassEnabled(false)
                // Saves the camera only while the animator is not moving it, so the stored view is
                // where the user or an applied update left it rather than a mid-animation frame.
                // The interaction is notified on every idle either way.
                val idleListener = MapLibreMap.OnCameraIdleListener {
                    val camera = map.cameraPosition
                    if (rendered.motion?.cameraAnimating != true) {
                        camera.target?.let { target ->
                            savedCamera = doubleArrayOf(
                                target.latitude,
                                target.longitude,
                                camera.zoom,
                                camera.bearing,
                                camera.tilt,
                                if (rendered.automaticOverview) 1.0 else 0.0
                            )
                        }
                    }
                    rendered.interaction?.onCameraIdle()
                }
                // Kept so onDispose can detach exactly this listener from the map.
                rendered.idleListener = idleListener
                // Allow two levels of overscaling beyond the archive's max zoom, capped at 24.
                map.setMaxZoomPreference((offlineMap.header.maxZoom + 2).coerceAtMost(24).toDouble())
                // The style JSON is built from this snapshot. Recording it as the applied palette
                // at 223 means the applyMapColors call right after repaints only if the palette
                // changed while the style was loading.
                val initialColors = currentColors.value
                map.setStyle(
                    Style.Builder().fromJson(offlineMapStyle(offlineMap, initialColors))
                ) { style ->
                    if (rendered.disposed) return@setStyle
                    // Set before the first pass so that functions called from here, and the update
                    // lambda afterwards, see a usable style.
                    rendered.styleReady = true
                    rendered.colors = initialColors
                    applyMapColors(style, offlineMap, currentColors.value, currentDirectionImage.value, rendered, reportError.value)
                    style.addImage(DIRECTION_IMAGE, currentDirectionImage.value)
                    trackImages.forEach { (id, drawable) -> style.addImage(id, drawable) }
                    // Each animation frame redraws the location marker. It moves the camera only
                    // when the frame carries a camera position and no gesture is in progress, so
                    // the animator never fights the user's hand. The animator starts paused unless
                    // the screen is already resumed. Otherwise the ON_RESUME branch starts it.
                    val animator = MapMotionAnimator(
                        onFrame = { point, camera ->
                            if (!rendered.disposed && rendered.styleReady) {
                                updateLocationOverlay(style, point, currentColors.value)
                                if (camera != null && rendered.interaction?.inProgress != true) {
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(camera))
                                }
                            }
                        },
                        onError = { message -> reportError.value(message) }
                    ).also { if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.resume() }
                    rendered.motion = animator
                    // The track is applied before the restored camera, so the initial overview fit
                    // is overwritten by the saved camera at 241.
                    applyTrack(map, style, offlineMap, currentTrack.value, currentColors.value, currentViewport.value, rendered, reportError.value)
                    applyTrackProgress(style, currentTrack.value, currentTrackPosition.value, rendered, reportError.value)
                    restoredCamera?.let { camera ->
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(LatLng(camera[0], camera[1]))
                            .zoom(camera[2])
                            .bearing(camera[3])
                            .tilt(camera[4])
                            .build()))
                        // With no prepared track yet, the flag lets the next applyTrack keep the
                        // restored camera instead of refitting when the track arrives. This holds
                        // only if the restored overview flag is off.
                        rendered.preserveRestoredCamera = currentTrack.value == null
                        rendered.automaticOverview = camera.getOrNull(SAVED_OVERVIEW_INDEX) == 1.0
                        // Null never equals the desired padding, so the next follow pass treats
                        // the padding as changed and reapplies it.
                        rendered.cameraPadding = null
                    }
                    // The remaining steps repeat the update lambda's pass using the latest values,
                    // because recompositions before the style was ready were skipped.
                    applyLocation(currentLocation.value, rendered)
                    rendered.recording.update(style, currentRecordingId.value, currentRecordingChunks.value)
                    syncZoomPreference(rendered, currentUserZoom.value)
                    applyZoomSteps(map, currentZoomStepCount.value, rendered, userZoomChanged.value, reportError.value)
                    applyFollowCamera(
                        map = map,
                        location = rendered.location,
                        followEnabled = currentFollow.value,
                        centerRequestId = currentCenterRequest.value,
                        orientation = currentOrientation.value,
                        viewport = currentViewport.value,
                        offlineMap = offlineMap,
                        track = currentTrack.value,
                        rendered = rendered,
                        onError = reportError.value
                    )
                    // Registered last, so camera saving starts only after the initial moves above
                    // have been made.
                    map.addOnCameraIdleListener(idleListener)
                }
            }
        }
    }

    // The started and resumed flags keep each forwarded lifecycle call from repeating and tell
    // onDispose which matching teardown calls are still owed.
    DisposableEffect(mapView, lifecycle) {
        var started = false
        var resumed = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started) {
                    mapView.onStart()
                    started = true
                }
                Lifecycle.Event.ON_RESUME -> if (!resumed) {
                    mapView.onResume()
                    resumed = true
                    // Restarts the animator and clears cameraLocation, so the following follow
                    // pass counts as forced and recenters on the current fix.
                    rendered.motion?.resume()
                    rendered.cameraLocation = null
                    if (rendered.styleReady) {
                        rendered.map?.let { map ->
                            applyFollowCamera(
                                map = map,
                                location = rendered.location,
                                followEnabled = currentFollow.value,
                                centerRequestId = currentCenterRequest.value,
                                orientation = currentOrientation.value,
                                viewport = currentViewport.value,
                                offlineMap = offlineMap,
                                track = currentTrack.value,
                                rendered = rendered,
                                onError = reportError.value
                            )
                        }
                    }
                }
                // The animator is paused before the view, so no frame moves the camera of a paused
                // map.
                Lifecycle.Event.ON_PAUSE -> if (resumed) {
                    rendered.motion?.pause()
                    mapView.onPause()
                    resumed = false
                }
                Lifecycle.Event.ON_STOP -> if (started) {
                    mapView.onStop()
                    started = false
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Marking the state disposed first makes any late map callback return early. The view is
        // paused, stopped and destroyed only as far as it was started. The map file is released
        // only after the view that reads it is destroyed.
        onDispose {
            rendered.cameraLocation = null
            rendered.disposed = true
            rendered.styleReady = false
            rendered.recording.clear()
            lifecycle.removeObserver(observer)
            rendered.idleListener?.let { rendered.map?.removeOnCameraIdleListener(it) }
            rendered.motion?.dispose()
            rendered.interaction?.dispose()
            rendered.interaction = null
            rendered.idleListener = null
            rendered.motion = null
            rendered.map = null
            if (resumed) mapView.onPause()
            if (started) mapView.onStop()
            mapView.onDestroy()
            mapFile.close()
        }
    }

    // Keyed on the view, so a newly created map view replaces the destroyed one on screen.
    key(mapView) {
        // The update lambda runs with the parameters of each recomposition but does nothing until
        // the style is ready. Every apply function it calls compares against TrackRenderState, so
        // repeated calls with unchanged input are cheap.
        AndroidView(
            factory = { mapView },
            modifier = modifier.onSizeChanged { viewportSize = it },
            update = {
                if (rendered.styleReady) {
                    rendered.map?.let { map ->
                        map.style?.let { style ->
                            applyMapColors(style, offlineMap, colors, directionImage, rendered, reportError.value)
                            applyTrack(map, style, offlineMap, preparedTrack, colors, viewport, rendered, reportError.value)
                            applyTrackProgress(style, preparedTrack, trackOverlayPosition, rendered, reportError.value)
                            applyLocation(location, rendered)
                            rendered.recording.update(style, recordingId, recordingChunks)
                            syncZoomPreference(rendered, userZoom)
                            applyZoomSteps(map, zoomStepCount, rendered, userZoomChanged.value, reportError.value)
                            applyFollowCamera(
                                map = map,
                                location = rendered.location,
                                followEnabled = followEnabled,
                                centerRequestId = centerRequestId,
                                orientation = orientation,
                                viewport = viewport,
                                offlineMap = offlineMap,
                                track = preparedTrack,
                                rendered = rendered,
                                onError = reportError.value
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * Compares palettes by equality. rendered.colors is recorded before the repaint, so a palette
 * whose repaint fails is not retried until the palette changes again. The direction bitmap is
 * re-added because its colors come from the palette.
 */
private fun applyMapColors(
    style: Style,
    offlineMap: OfflineMap,
    colors: MapPalette,
    directionImage: Bitmap,
    rendered: TrackRenderState,
    onError: (String) -> Unit
) {
    if (rendered.colors == colors) return
    rendered.colors = colors
    try {
        updateOfflineMapPaint(style, offlineMap, colors)
        updateTrackOverlayColors(style, colors)
        updateLocationColors(style, colors)
        style.addImage(DIRECTION_IMAGE, directionImage)
    } catch (exception: RuntimeException) {
        onError(exception.message ?: "Impossibile aggiornare i colori della mappa.")
    }
}

/**
 * Restores the zoom policy only when the externally held zoom differs from the last one seen. A
 * value already observed, such as the one this view just reported, does not reset the policy
 * again.
 */
private fun syncZoomPreference(rendered: TrackRenderState, selected: Double?) {
    if (rendered.observedUserZoom == selected) return
    rendered.observedUserZoom = selected
    rendered.zoomPolicy.restore(selected)
}

/**
 * Applies only the delta after the last processed command.
 */
private fun applyZoomSteps(
    map: MapLibreMap,
    count: Int,
    rendered: TrackRenderState,
    onUserZoom: (Double) -> Unit,
    onError: (String) -> Unit
) {
    // The counter is cumulative. For example, with 2 steps already handled and a count of 5, the
    // delta is 3 and a camera at zoom 12 asks the policy for 15. A count of 0 would mean two steps
    // out, to 10.
    if (count == rendered.lastZoomStepCount) return
    // The count is left unconsumed during a gesture. onZoomFinished calls this again, so
    // the steps are applied afterwards.
    if (rendered.interaction?.inProgress == true) return
    val delta = count - rendered.lastZoomStepCount
    // Recorded before the move, so a failed move is not replayed on the next pass.
    rendered.lastZoomStepCount = count
    try {
        val current = map.cameraPosition
        val selected = rendered.zoomPolicy.select(
            current.zoom + delta,
            map.minZoomLevel,
            map.maxZoomLevel
        )
        rendered.automaticOverview = false
        onUserZoom(selected)
        // Clearing cameraLocation makes the next follow pass forced, and cancelling the animator
        // keeps a running animation from undoing the new zoom.
        rendered.cameraLocation = null
        rendered.motion?.cancelCamera()
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder(current).zoom(selected).build()
        ))
    } catch (exception: RuntimeException) {
        onError(exception.message ?: "Impossibile modificare lo zoom della mappa.")
    }
}

/**
 * Decides whether the camera should follow the location, keep its place, refit the overview or
 * only change padding. It records the inputs it has handled in TrackRenderState, so later calls
 * act only on changes.
 */
private fun applyFollowCamera(
    map: MapLibreMap,
    location: LocationPoint?,
    followEnabled: Boolean,
    centerRequestId: Long,
    orientation: MapOrientation,
    viewport: MapViewport,
    offlineMap: OfflineMap,
    track: PreparedTrackOverlay?,
    rendered: TrackRenderState,
    onError: (String) -> Unit
) {
    // Gestures own the camera. onZoomFinished reruns this once they end.
    if (rendered.interaction?.inProgress == true) return
    // Nothing is recorded for a zero-sized viewport, so the first call with a real size still sees
    // every change.
    if (viewport.width <= 0 || viewport.height <= 0) return
    // Each flag compares an input with the value recorded by the last completed pass.
    val centerRequested = centerRequestId != rendered.lastCenterRequestId
    val followJustEnabled = followEnabled && !rendered.followEnabled
    val orientationChanged = orientation != rendered.orientation
    val viewportChanged = viewport != rendered.viewport
    // A pan suspends follow only until follow is switched off, the user asks to recenter, or the
    // orientation changes.
    if (!followEnabled || centerRequested || orientationChanged) {
        rendered.followSuspendedByGesture = false
    }
    // Centering needs a location plus active, unsuspended follow, an explicit center request or an
    // orientation change.
    val shouldCenterLocation = location != null && (
        (followEnabled && !rendered.followSuspendedByGesture) ||
            centerRequested ||
            orientationChanged
        )
    // Course-up padding is used only while actually centering in course-up. Every other case uses
    // the standard viewport padding.
    val desiredPadding = viewport.cameraPadding(
        courseUp = shouldCenterLocation && orientation == MapOrientation.COURSE_UP
    )
    val paddingChanged = desiredPadding != rendered.cameraPadding
    try {
        val camera = map.cameraPosition
        // Not centering: any running follow animation is cancelled when follow was just switched
        // off or a gesture suspended it. The overview is refit on a viewport change if it is still
        // automatic. Otherwise only the padding is updated. Orientation is not recorded here
        // because this branch requires it unchanged.
        if (!shouldCenterLocation && !orientationChanged) {
            if ((!followEnabled && rendered.followEnabled) || rendered.followSuspendedByGesture) {
                rendered.motion?.cancelCamera()
            }
            if (rendered.automaticOverview && viewportChanged) {
                fitOverview(map, offlineMap, track, viewport)
            } else if (paddingChanged) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder(camera)
                        .padding(
                            desiredPadding.left,
                            desiredPadding.top,
                            desiredPadding.right,
                            desiredPadding.bottom
                        )
                        .build()
                ))
            }
            rendered.lastCenterRequestId = centerRequestId
            rendered.followEnabled = followEnabled
            rendered.viewport = viewport
            rendered.cameraPadding = desiredPadding
            return
        }
        val desiredBearing = rendered.bearingPolicy.bearing(orientation, location)
        // The follow zoom comes from the policy only while centering. Otherwise the current zoom
        // is kept.
        val desiredZoom = when {
            !shouldCenterLocation -> camera.zoom
            else -> rendered.zoomPolicy.followZoom(map.minZoomLevel, map.maxZoomLevel)
        }
        // Zoom differences up to 0.01 are ignored, so rounding noise does not cause moves.
        val zoomChanged = abs(camera.zoom - desiredZoom) > 0.01
        // The location is compared by identity, so every new fix object counts as a change even at
        // the same coordinates.
        val needsCameraChange = centerRequested || followJustEnabled ||
            orientationChanged || viewportChanged || paddingChanged ||
            zoomChanged || rendered.cameraLocation !== location
        if (!needsCameraChange) return
        // Without a location to center on, keep the current camera target.
        val movingPoint = location?.takeIf { shouldCenterLocation }
            ?.let { LatLng(it.latitude, it.longitude) }
            ?: camera.target
            ?: return
        val currentTarget = camera.target
        // With no current target the distance is infinite, which is handed to followCameraMotion
        // as the largest possible move.
        val distanceMeters = currentTarget?.let {
            cameraDistanceMeters(
                it.latitude,
                it.longitude,
                movingPoint.latitude,
                movingPoint.longitude
            )
        } ?: Double.POSITIVE_INFINITY
        // The pass is forced for explicit changes and whenever cameraLocation was cleared.
        // Clearing happens after gestures, resume, zoom steps and track refits.
        val motion = followCameraMotion(
            distanceMeters,
            location?.accuracyMeters,
            forced = centerRequested || followJustEnabled || orientationChanged ||
                viewportChanged || rendered.cameraLocation == null,
            speedMetersPerSecond = location?.speedMetersPerSecond
        )
        // Bearing differences under 3 degrees are ignored unless something else moves the camera.
        // For example, a camera at 90 with a desired 92 stays put when the motion is STAY and zoom
        // and padding are unchanged.
        val bearingDifferenceDegrees = bearingDifference(camera.bearing, desiredBearing)
        if (motion != CameraMotion.STAY || zoomChanged || paddingChanged ||
            abs(bearingDifferenceDegrees) >= 3.0
        ) {
            // With STAY the target is kept, but zoom, bearing and padding can still change in the
            // same update.
            val target = if (motion == CameraMotion.STAY && currentTarget != null) {
                currentTarget
            } else {
                movingPoint
            }
            val position = CameraPosition.Builder(camera)
                .target(target)
                .zoom(desiredZoom)
                .bearing(desiredBearing)
                .padding(
                    desiredPadding.left,
                    desiredPadding.top,
                    desiredPadding.right,
                    desiredPadding.bottom
                )
                .build()
            // Centering on the user ends the automatic overview, so later viewport changes will
            // not refit the track.
            if (shouldCenterLocation) {
                rendered.automaticOverview = false
            }
            // jump is true only for a JUMP result.
            rendered.motion?.moveCamera(
                from = camera,
                to = position,
                jump = motion == CameraMotion.JUMP
            )
        }
        // State is recorded only after a successful pass, including passes where the camera stayed
        // put.
        rendered.cameraLocation = location
        rendered.lastCenterRequestId = centerRequestId
        rendered.followEnabled = followEnabled
        rendered.orientation = orientation
        rendered.viewport = viewport
        rendered.cameraPadding = desiredPadding
    } catch (exception: RuntimeException) {
        // Recording the location on failure keeps the identity check from retrying the same fix on
        // every pass.
        rendered.cameraLocation = location
        onError(exception.message ?: "Impossibile seguire la posizione sulla mappa.")
    }
}

/**
 * Skips a location object it already handled. The location is stored only when the animator
 * accepts it, so before the animator exists a non-null fix is offered again on the next pass. The
 * initialized flag makes a null first location count as handled.
 */
private fun applyLocation(location: LocationPoint?, rendered: TrackRenderState) {
    if (rendered.locationInitialized && rendered.location === location) return
    if (rendered.motion?.updateLocation(location) == true) {
        rendered.location = location
    }
    rendered.locationInitialized = true
}

/**
 * The prepared track is compared by identity, and the first call always runs. Replacing the
 * overlay normally refits the overview, turns the automatic overview on, resets padding and clears
 * cameraLocation so follow recenters afterwards. On failure the track is still marked handled, so
 * the same instance is not redrawn on every pass.
 */
private fun applyTrack(
    map: MapLibreMap,
    style: Style,
    offlineMap: OfflineMap,
    track: PreparedTrackOverlay?,
    colors: MapPalette,
    viewport: MapViewport,
    rendered: TrackRenderState,
    onError: (String) -> Unit
) {
    if (rendered.initialized && rendered.track === track) return
    try {
        replaceTrackOverlay(style, track, colors)
        // Force the next progress pass to redraw on the replaced overlay.
        rendered.progressInitialized = false
        if (rendered.preserveRestoredCamera && !rendered.automaticOverview) {
            // Keep the restored camera once; the flag is cleared on first use.
            rendered.preserveRestoredCamera = false
            rendered.track = track
            rendered.initialized = true
            return
        }
        rendered.preserveRestoredCamera = false
        rendered.motion?.cancelCamera()
        fitOverview(map, offlineMap, track, viewport)
        rendered.automaticOverview = true
        rendered.cameraPadding = viewport.cameraPadding()
        rendered.cameraLocation = null
        rendered.track = track
        rendered.initialized = true
    } catch (exception: RuntimeException) {
        rendered.track = track
        rendered.initialized = true
        onError(exception.message ?: "Errore durante il disegno della traccia.")
    }
}

/**
 * Does nothing without a track. It redraws when the position changes or after applyTrack reset
 * progressInitialized. A failed draw records nothing, so the next pass retries it.
 */
private fun applyTrackProgress(
    style: Style,
    track: PreparedTrackOverlay?,
    position: TrackOverlayPosition?,
    rendered: TrackRenderState,
    onError: (String) -> Unit
) {
    if (track == null) return
    if (rendered.progressInitialized && rendered.drawnTrackPosition == position) return
    try {
        updateTrackProgressOverlay(style, track, position)
        rendered.drawnTrackPosition = position
        rendered.progressInitialized = true
    } catch (exception: RuntimeException) {
        onError(exception.message ?: "Impossibile aggiornare l’avanzamento sulla traccia.")
    }
}

/**
 * Frames the track extent, or the whole archive area when there is no track, keeping the current
 * bearing and tilt. Bounds are fitted with a 16 margin added to the padding, then the resulting
 * position is re-padded with the plain viewport padding.
 */
private fun fitOverview(
    map: MapLibreMap,
    offlineMap: OfflineMap,
    track: PreparedTrackOverlay?,
    viewport: MapViewport
) {
    if (viewport.width <= 0 || viewport.height <= 0) return
    val padding = viewport.cameraPadding()
    val extent = track?.extent
    val camera = if (extent != null && extent.isSingleLocation) {
        // A single point has no area to fit; center on it at a fixed zoom.
        CameraPosition.Builder(map.cameraPosition)
            .target(LatLng(extent.north, extent.east))
            .zoom(14.0)
            .build()
    } else {
        // Without a track, fit the whole offline map area.
        val bounds = if (extent == null) {
            val header = offlineMap.header
            // LatLngBounds.from takes north, east, south, west in that order, matching the header
            // fields.
            LatLngBounds.from(header.north, header.east, header.south, header.west)
        } else {
            LatLngBounds.from(extent.north, extent.east, extent.south, extent.west)
        }
        val fit = viewport.cameraPadding(margin = 16.0)
        CameraUpdateFactory.newLatLngBounds(
            bounds,
            map.cameraPosition.bearing,
            map.cameraPosition.tilt,
            fit.left.roundToInt(),
            fit.top.roundToInt(),
            fit.right.roundToInt(),
            fit.bottom.roundToInt()
        ).getCameraPosition(map) ?: return
    }
    map.moveCamera(CameraUpdateFactory.newCameraPosition(
        CameraPosition.Builder(camera)
            .padding(padding.left, padding.top, padding.right, padding.bottom)
            .build()
    ))
}
