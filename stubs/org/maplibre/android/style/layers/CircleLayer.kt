// Stand-in for MapLibre's org.maplibre.android.style.layers.CircleLayer: a circle layer that keeps
// its properties and filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun setFilter(filter: Expression) = storeFilter(filter)

    fun withFilter(filter: Expression): CircleLayer = apply { storeFilter(filter) }

    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { setProperties(*values) }
}
