// Stand-in for MapLibre's org.maplibre.android.MapLibre (the SDK's process-wide entry point). The
// real SDK loads a native renderer that cannot run on a desktop JVM; this keeps only the members
// the app calls and records the connectivity it is told.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        private var connection: Boolean? = null

        /** Whether the app told MapLibre it has a network connection (null: not told). */
        val connected: Boolean? get() = connection

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val application = context.applicationContext ?: context
            return instance?.takeIf { it.context === application }
                ?: MapLibre(application).also { instance = it }
        }

        @JvmStatic
        fun setConnected(connected: Boolean?) {
            connection = connected
        }
    }
}
