package com.galvitra.ui.map

const val DEFAULT_FOLLOW_ZOOM: Double = 16.0

/**
 * Remembers the selected zoom level; only finite values within 0..24 are kept.
 */
class MapZoomPolicy(initialZoom: Double? = null) {
    var selectedZoom: Double? = initialZoom.validZoom()
        private set

    fun restore(zoom: Double?) { selectedZoom = zoom.validZoom() }

    /** Applies a requested zoom clamped to the range; a non-finite request falls back to the stored or default zoom. */
    fun select(zoom: Double, minimum: Double, maximum: Double): Double {
        // The clamped value, not the request, is stored; coerceIn throws if minimum exceeds
        // maximum.
        val selected = (zoom.takeIf { it.isFinite() } ?: selectedZoom ?: DEFAULT_FOLLOW_ZOOM).coerceIn(minimum, maximum)
        selectedZoom = selected
        return selected
    }

    /**
     * Reads without storing; the stored zoom is left unclamped.
     */
    fun followZoom(minimum: Double, maximum: Double): Double =
        (selectedZoom ?: DEFAULT_FOLLOW_ZOOM).coerceIn(minimum, maximum)

    private fun Double?.validZoom(): Double? =
        takeIf { it != null && it.isFinite() && it in 0.0..24.0 }
}
