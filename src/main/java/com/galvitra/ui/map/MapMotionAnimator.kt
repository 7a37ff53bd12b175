/*
 * Drives per-frame map updates through Choreographer. Each render passes the current location and
 * camera positions to onFrame, and it posts another frame while the location has time remaining or
 * a camera animation exists. updateLocation and moveCamera render immediately. resume enables
 * rendering. pause disables it and drops both the pending frame and the camera animation.
 */
package com.galvitra.ui.map

import android.os.SystemClock
import android.view.Choreographer
import com.galvitra.domain.model.LocationPoint
import org.maplibre.android.camera.CameraPosition

private const val RECENTER_ANIMATION_MS = 650L

class MapMotionAnimator(
    private val choreographer: Choreographer = Choreographer.getInstance(),
    private val nowMillis: () -> Long = { SystemClock.elapsedRealtime() },
    private val onFrame: (LocationPoint?, CameraPosition?) -> Unit,
    private val onError: (String) -> Unit
) {
    private val location = LocationPresentation()
    private var camera: CameraAnimation? = null
    private var active = false
    private var disposed = false
    private var posted = false

    // True only while a camera animation exists and has not ended at the current clock time.
    val cameraAnimating: Boolean
        get() = camera.let { it != null && !it.finished(nowMillis()) }

    fun updateLocation(point: LocationPoint?): Boolean {
        val changed = location.update(point, nowMillis(), active)
        if (changed) {
            // A cleared location also drops the camera animation.
            if (point == null) camera = null
            render()
        }
        return changed
    }

    fun moveCamera(from: CameraPosition, to: CameraPosition, jump: Boolean) {
        val now = nowMillis()
        camera = CameraAnimation(
            from = from,
            to = to,
            startedAt = now,
            duration = if (jump || !active) 0L else location.remainingMillis(now).takeIf { it > 0L }
                ?: RECENTER_ANIMATION_MS
        )
        render()
    }

    fun cancelCamera() {
        camera = null
    }

    fun resume() {
        if (disposed) return
        active = true
        location.finish()
        render()
    }

    fun pause() {
        active = false
        choreographer.removeFrameCallback(callback)
        // Cleared together with the callback removal so a render after resume can post again.
        posted = false
        location.finish()
        camera = null
    }

    fun dispose() {
        pause()
        disposed = true
    }

    private val callback = Choreographer.FrameCallback {
        // Reset before render so render may schedule the next frame.
        posted = false
        render()
    }

    private fun render() {
        if (!active || disposed) return
        val time = nowMillis()
        val animation = camera
        try {
            onFrame(location.position(time), animation?.position(time))
        } catch (error: RuntimeException) {
            pause()
            onError(error.message ?: "Impossibile aggiornare il movimento sulla mappa.")
            return
        }
        // The identity check stops a new animation set during onFrame by moveCamera from being
        // cleared as finished.
        if (camera === animation && animation?.finished(time) == true) camera = null
        // Active is rechecked because onFrame may have paused; posted keeps this to one pending
        // callback.
        if (active && !disposed && !posted && (location.remainingMillis(time) > 0L || camera != null)) {
            posted = true
            choreographer.postFrameCallback(callback)
        }
    }
}
