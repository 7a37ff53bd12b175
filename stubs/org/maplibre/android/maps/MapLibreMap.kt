// Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMap. It keeps the camera, the zoom
// range, the style and every listener the app registers, so the app's code runs and tests can read
// the results back; nothing is rendered. moveCamera reports a non-gesture move start at once and a
// camera idle on the main looper, as the real map does after a jump.
package org.maplibre.android.maps

import org.json.JSONException
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()

    var cameraPosition: CameraPosition =
        CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, doubleArrayOf(0.0, 0.0, 0.0, 0.0))
        private set

    val minZoomLevel: Double = 0.0

    var maxZoomLevel: Double = 25.5
        private set

    /** The loaded style, or null while none is loaded. */
    var style: Style? = null
        private set

    val cameraIdleListeners = mutableListOf<OnCameraIdleListener>()
    val cameraMoveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    val moveListeners = mutableListOf<OnMoveListener>()
    val scaleListeners = mutableListOf<OnScaleListener>()
    val rotateListeners = mutableListOf<OnRotateListener>()
    val shoveListeners = mutableListOf<OnShoveListener>()

    private var idlePending = false

    internal val width: Int get() = view.width
    internal val height: Int get() = view.height

    fun setMaxZoomPreference(maxZoom: Double) {
        maxZoomLevel = maxZoom
    }

    /** Loads the style on the main looper; a style JSON that does not parse fails the load. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style = null
        view.runOnMain {
            val loaded = try {
                Style(builder.json)
            } catch (exception: JSONException) {
                view.failLoading(exception.message ?: "Invalid style")
                return@runOnMain
            }
            style = loaded
            callback.onStyleLoaded(loaded)
        }
    }

    /** Jumps to the update's camera. Unset parts (target, padding) keep their current value. */
    fun moveCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        cameraMoveStartedListeners.toList().forEach { it.onCameraMoveStarted(REASON_API_ANIMATION) }
        val current = cameraPosition
        cameraPosition = CameraPosition(
            next.target ?: current.target,
            next.zoom.coerceIn(minZoomLevel, maxZoomLevel),
            next.tilt,
            next.bearing,
            next.padding ?: current.padding,
        )
        if (!idlePending) {
            idlePending = true
            view.runOnMain {
                idlePending = false
                cameraIdleListeners.toList().forEach { it.onCameraIdle() }
            }
        }
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { cameraIdleListeners += listener }

    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { cameraIdleListeners -= listener }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        cameraMoveStartedListeners += listener
    }

    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        cameraMoveStartedListeners -= listener
    }

    fun addOnMoveListener(listener: OnMoveListener) { moveListeners += listener }

    fun removeOnMoveListener(listener: OnMoveListener) { moveListeners -= listener }

    fun addOnScaleListener(listener: OnScaleListener) { scaleListeners += listener }

    fun removeOnScaleListener(listener: OnScaleListener) { scaleListeners -= listener }

    fun addOnRotateListener(listener: OnRotateListener) { rotateListeners += listener }

    fun removeOnRotateListener(listener: OnRotateListener) { rotateListeners -= listener }

    fun addOnShoveListener(listener: OnShoveListener) { shoveListeners += listener }

    fun removeOnShoveListener(listener: OnShoveListener) { shoveListeners -= listener }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    interface OnScaleListener {
        fun onScaleBegin(detector: StandardScaleGestureDetector)
        fun onScale(detector: StandardScaleGestureDetector)
        fun onScaleEnd(detector: StandardScaleGestureDetector)
    }

    interface OnRotateListener {
        fun onRotateBegin(detector: RotateGestureDetector)
        fun onRotate(detector: RotateGestureDetector)
        fun onRotateEnd(detector: RotateGestureDetector)
    }

    interface OnShoveListener {
        fun onShoveBegin(detector: ShoveGestureDetector)
        fun onShove(detector: ShoveGestureDetector)
        fun onShoveEnd(detector: ShoveGestureDetector)
    }

    private companion object {
        /** The move-start reason for a camera change made by the app (not a gesture). */
        const val REASON_API_ANIMATION = 3
    }
}
