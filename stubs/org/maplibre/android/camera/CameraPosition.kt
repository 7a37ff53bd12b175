// Stand-in for MapLibre's org.maplibre.android.camera.CameraPosition: an immutable camera (target,
// zoom, bearing, tilt and padding as left, top, right, bottom pixels) with its Builder.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Unlike MapLibre's class, which compares cameras by their fields, this stub has no equals or
 * hashCode, so two identical cameras are not equal.
 */
class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
    val padding: DoubleArray?,
) {
    override fun toString(): String =
        "CameraPosition(target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing, padding=${padding?.contentToString()})"

    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        constructor(previous: CameraPosition) : this() {
            target = previous.target
            zoom = previous.zoom
            tilt = previous.tilt
            bearing = previous.bearing
            padding = previous.padding?.copyOf()
        }

        fun target(location: LatLng?): Builder = apply { target = location }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }

        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }

        fun padding(padding: DoubleArray): Builder = apply { this.padding = padding.copyOf() }

        fun padding(left: Double, top: Double, right: Double, bottom: Double): Builder =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}
