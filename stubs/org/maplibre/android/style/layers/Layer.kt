// Stand-in for MapLibre's org.maplibre.android.style.layers.Layer: a style layer with its id, the
// source it draws and the properties set on it (by style-spec name). Nothing is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer(val id: String, val sourceId: String?) {
    /** Layout and paint properties by style-spec name, e.g. "line-color". */
    val properties = linkedMapOf<String, Any?>()

    var minZoom: Float = 0f

    private var currentFilter: Expression? = null

    val filter: Expression? get() = currentFilter

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }

    /** Shared by the layer types that take a filter. */
    protected fun storeFilter(filter: Expression) {
        currentFilter = filter
    }
}
