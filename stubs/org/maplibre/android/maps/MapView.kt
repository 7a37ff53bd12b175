// Stand-in for MapLibre's org.maplibre.android.maps.MapView. The real view hosts a native renderer
// that cannot load on a desktop JVM; this one is a plain FrameLayout that draws only its background.
// It owns one MapLibreMap, hands it out through getMapAsync (posted to the main looper) and records
// its lifecycle calls.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val map = MapLibreMap(this)

    /** The last lifecycle call the view received: "create", "start", "resume", ..., "destroy". */
    var lifecycleState: String? = null
        private set

    val isDestroyed: Boolean get() = lifecycleState == "destroy"

    init {
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE))
    }

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "create" }

    fun onStart() { lifecycleState = "start" }

    fun onResume() { lifecycleState = "resume" }

    fun onPause() { lifecycleState = "pause" }

    fun onStop() { lifecycleState = "stop" }

    fun onDestroy() {
        lifecycleState = "destroy"
        handler.removeCallbacksAndMessages(null)
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners += listener
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        runOnMain { callback.onMapReady(map) }
    }

    /** Runs the action on the main looper later, unless the view has been destroyed by then. */
    internal fun runOnMain(action: () -> Unit) {
        handler.post { if (!isDestroyed) action() }
    }

    internal fun failLoading(message: String) {
        failListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }
}
