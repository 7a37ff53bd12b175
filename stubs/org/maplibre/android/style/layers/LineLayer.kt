// Stand-in for MapLibre's org.maplibre.android.style.layers.LineLayer: a line layer that keeps
// its properties and filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun setFilter(filter: Expression) = storeFilter(filter)

    fun withFilter(filter: Expression): LineLayer = apply { storeFilter(filter) }

    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { setProperties(*values) }
}
