/*
 * Turns raw map gesture callbacks into a chosen zoom level, a pan, or no report. Move, scale,
 * rotate and shove begin and end events feed a MapInteractionPolicy. Camera-move-started events
 * with the gesture reason also mark an interaction. Each gesture end posts finish(), which waits
 * until no detector gesture is active, compares the zoom captured at the first start with the
 * current zoom, and reports either a zoom or a pan. onCameraIdle also runs finish, and after a
 * reported zoom it sends the settled zoom once more.
 */
package com.galvitra.ui.map

import kotlin.math.abs
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap

class ManualMapInteraction(
    private val map: MapLibreMap,
    private val post: (() -> Unit) -> Unit,
    private val onZoomSelected: (Double) -> Unit,
    private val onPan: () -> Unit,
    private val onZoomFinished: () -> Unit,
    private val onGestureStarted: () -> Unit = {}
) {
    private val policy = MapInteractionPolicy()
    // Lets finish report even when the detectors observed no gesture, and keeps inProgress true
    // until finish clears it.
    private var cameraGesture = false
    // Set after a zoom report so the next idle callback resends the settled zoom; any new detector
    // gesture or non-gesture camera move cancels this.
    private var rememberFinalZoom = false
    // The elvis keeps the earliest zoom when gestures overlap; finish resets it only when it
    // actually reports.
    private var beforeZoom: Double? = null
    private var disposed = false

    val inProgress: Boolean
        get() = cameraGesture || policy.inProgress

    fun onCameraIdle() {
        // While a detector gesture is active, nothing is reported and the remembered zoom waits
        // for a later idle.
        if (disposed || policy.inProgress) return
        if (rememberFinalZoom) {
            rememberFinalZoom = false
            onZoomSelected(map.cameraPosition.zoom)
        }
        finish()
    }

    private val moveListener = object : MapLibreMap.OnMoveListener {
        override fun onMoveBegin(detector: MoveGestureDetector) = begin(MapGesture.MOVE)
        override fun onMove(detector: MoveGestureDetector) = Unit
        override fun onMoveEnd(detector: MoveGestureDetector) = end(MapGesture.MOVE)
    }
    private val scaleListener = object : MapLibreMap.OnScaleListener {
        override fun onScaleBegin(detector: StandardScaleGestureDetector) = begin(MapGesture.SCALE)
        override fun onScale(detector: StandardScaleGestureDetector) = Unit
        override fun onScaleEnd(detector: StandardScaleGestureDetector) = end(MapGesture.SCALE)
    }
    private val rotateListener = object : MapLibreMap.OnRotateListener {
        override fun onRotateBegin(detector: RotateGestureDetector) = begin(MapGesture.ROTATE)
        override fun onRotate(detector: RotateGestureDetector) = Unit
        override fun onRotateEnd(detector: RotateGestureDetector) = end(MapGesture.ROTATE)
    }
    private val shoveListener = object : MapLibreMap.OnShoveListener {
        override fun onShoveBegin(detector: ShoveGestureDetector) = begin(MapGesture.SHOVE)
        override fun onShove(detector: ShoveGestureDetector) = Unit
        override fun onShoveEnd(detector: ShoveGestureDetector) = end(MapGesture.SHOVE)
    }
    private val cameraListener = MapLibreMap.OnCameraMoveStartedListener { reason ->
        if (reason == REASON_API_GESTURE) {
            onGestureStarted()
            beforeZoom = beforeZoom ?: map.cameraPosition.zoom
            cameraGesture = true
        } else {
            rememberFinalZoom = false
        }
    }

    init {
        map.addOnCameraMoveStartedListener(cameraListener)
        map.addOnMoveListener(moveListener)
        map.addOnScaleListener(scaleListener)
        map.addOnRotateListener(rotateListener)
        map.addOnShoveListener(shoveListener)
    }

    private fun begin(gesture: MapGesture) {
        onGestureStarted()
        rememberFinalZoom = false
        beforeZoom = beforeZoom ?: map.cameraPosition.zoom
        policy.begin(gesture)
    }

    private fun end(gesture: MapGesture) {
        policy.end(gesture)
        // Posted rather than run directly, so a begin arriving right after this end can still keep
        // the interaction open.
        post { finish() }
    }

    private fun finish() {
        if (disposed || policy.inProgress) return
        val interaction = policy.finish()
        val initialZoom = beforeZoom
        // No gesture was seen, so the method returns early and beforeZoom is kept for the next
        // attempt.
        if (interaction == null && !cameraGesture) return
        val finalZoom = map.cameraPosition.zoom
        // A scale gesture always counts as a zoom; otherwise the level must move more than 0.01,
        // so 14.00 to 14.005 is ignored and 14.00 to 14.02 counts, even after a rotate.
        val changedZoom = interaction?.zoomed == true ||
            (initialZoom != null && abs(initialZoom - finalZoom) > ZOOM_EPSILON)
        beforeZoom = null
        cameraGesture = false
        when {
            changedZoom -> {
                rememberFinalZoom = true
                onZoomSelected(finalZoom)
                onZoomFinished()
            }
            // A camera-only gesture with no zoom change reports nothing.
            interaction?.pauseFollow == true -> onPan()
        }
    }

    fun dispose() {
        // Set before the listeners are removed, so finish calls that are already posted and late
        // idle callbacks return without reporting.
        disposed = true
        map.removeOnCameraMoveStartedListener(cameraListener)
        map.removeOnMoveListener(moveListener)
        map.removeOnScaleListener(scaleListener)
        map.removeOnRotateListener(rotateListener)
        map.removeOnShoveListener(shoveListener)
    }

    private companion object {
        const val REASON_API_GESTURE = 1
        const val ZOOM_EPSILON = 0.01
    }
}
