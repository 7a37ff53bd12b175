package com.galvitra.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

public class MapViewOnDispose(
    private val rendered: TrackRenderState,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val resumed: Ref.BooleanRef,
    private val mapView: MapView,
    private val started: Ref.BooleanRef,
    private val mapFile: RememberedMapFile,
) : DisposableEffectResult {
    override fun dispose() {
        // Both flags are set before anything is torn down, ahead of the listeners being removed
        // below.
        rendered.disposed = true
        rendered.styleReady = false
        var idleListener: MapLibreMap.OnCameraIdleListener
        rendered.motion?.dispose()
        lifecycle.removeObserver(observer)
        rendered.interaction?.dispose()
        run {
            idleListener = rendered.idleListener ?: return@run
            rendered.map?.removeOnCameraIdleListener(idleListener)
        }
        // onPause and onStop are sent only if the view reached those states, then onDestroy always
        // runs.
        if (resumed.element) {
            mapView.onPause()
        }
        if (started.element) {
            mapView.onStop()
        }
        mapView.onDestroy()
        // The map file is closed last, after the view is destroyed.
        mapFile.close()
    }
}
