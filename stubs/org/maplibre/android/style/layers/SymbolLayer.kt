// Stand-in for MapLibre's org.maplibre.android.style.layers.SymbolLayer: a symbol layer that keeps
// its properties and filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun setFilter(filter: Expression) = storeFilter(filter)

    fun withFilter(filter: Expression): SymbolLayer = apply { storeFilter(filter) }

    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { setProperties(*values) }
}
