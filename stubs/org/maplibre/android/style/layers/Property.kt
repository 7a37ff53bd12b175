// Stand-in for MapLibre's org.maplibre.android.style.layers.Property: the style-spec constant values
// the app names.
package org.maplibre.android.style.layers

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val SYMBOL_PLACEMENT_LINE = "line"
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
    const val ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport"
    const val ICON_PITCH_ALIGNMENT_MAP = "map"
    const val ICON_ANCHOR_BOTTOM = "bottom"
}
