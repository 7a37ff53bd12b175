// Stand-in for MapLibre's org.maplibre.android.maps.UiSettings: records which map ornaments the
// app switched on or off (nothing is drawn).
package org.maplibre.android.maps

class UiSettings internal constructor() {
    private var logo = true
    private var attribution = true
    private var compass = true

    val isLogoEnabled: Boolean get() = logo
    val isAttributionEnabled: Boolean get() = attribution
    val isCompassEnabled: Boolean get() = compass

    fun setLogoEnabled(enabled: Boolean) { logo = enabled }

    fun setAttributionEnabled(enabled: Boolean) { attribution = enabled }

    fun setCompassEnabled(enabled: Boolean) { compass = enabled }
}
