/*
 * Blends one map camera position into another over a fixed time window, so a caller can sample an
 * in-between CameraPosition each frame from the same clock. position() scales target, zoom, tilt,
 * bearing and padding by the elapsed fraction, with longitude and bearing going through the
 * wraparound helpers.
 */
package com.galvitra.ui.map

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

class CameraAnimation(
    private val from: CameraPosition,
    private val to: CameraPosition,
    private val startedAt: Long,
    private val duration: Long,
) {
    /**
     * True once the window has elapsed; a now earlier than startedAt gives false.
     */
    fun finished(now: Long): Boolean = now - startedAt >= duration

    fun position(now: Long): CameraPosition =
        if (duration == 0L || finished(now)) {
            to
        } else {
            // Clamped, so a now before startedAt yields the start values.
            val fraction = ((now - startedAt).toDouble() / duration).coerceIn(0.0, 1.0)
            val fromTarget = from.target
            val toTarget = to.target
            CameraPosition.Builder(from)
                .target(
                    if (fromTarget != null && toTarget != null) {
                        LatLng(
                            interpolate(fromTarget.latitude, toTarget.latitude, fraction),
                            interpolateLongitude(fromTarget.longitude, toTarget.longitude, fraction),
                        )
                    } else {
                        // If either target is missing there is nothing to blend, so the end target
                        // is used as is.
                        toTarget
                    },
                )
                .zoom(interpolate(from.zoom, to.zoom, fraction))
                .tilt(interpolate(from.tilt, to.tilt, fraction))
                .bearing(interpolateBearing(from.bearing, to.bearing, fraction))
                .padding(
                    DoubleArray(4) { index ->
                        interpolate(
                            from.padding?.get(index) ?: 0.0,
                            to.padding?.get(index) ?: 0.0,
                            fraction,
                        )
                    },
                )
                .build()
        }
}
