/*
 * The outcome of one finished gesture sequence: a zoom, or a pause of follow.
 */
package com.galvitra.ui.map

internal data class MapInteraction(
    val zoomed: Boolean,
    val pauseFollow: Boolean
)
