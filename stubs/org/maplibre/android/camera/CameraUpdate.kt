// Stand-in for MapLibre's org.maplibre.android.camera.CameraUpdate: turns a requested move into the
// camera it leads to on a given map (null when it cannot be worked out).
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}
