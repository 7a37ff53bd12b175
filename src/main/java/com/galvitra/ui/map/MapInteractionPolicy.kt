/*
 * Tracks which gesture kinds are active now and which have been seen since the last finish. finish
 * returns a result only after all gestures have ended, and then clears the seen set. Any SCALE
 * makes the whole sequence a zoom.
 */
package com.galvitra.ui.map

internal class MapInteractionPolicy {
    private val active = mutableSetOf<MapGesture>()
    private val observed = mutableSetOf<MapGesture>()

    val inProgress: Boolean
        get() = active.isNotEmpty()

    fun begin(gesture: MapGesture) {
        active += gesture
        observed += gesture
    }

    fun end(gesture: MapGesture) {
        active -= gesture
    }

    fun finish(): MapInteraction? {
        if (inProgress || observed.isEmpty()) return null
        val zoomed = MapGesture.SCALE in observed
        return MapInteraction(zoomed = zoomed, pauseFollow = !zoomed).also { observed.clear() }
    }
}
