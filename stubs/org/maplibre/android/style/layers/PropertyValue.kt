// Stand-in for MapLibre's org.maplibre.android.style.layers.PropertyValue, PaintPropertyValue and
// LayoutPropertyValue: a style-spec property name with its value.
package org.maplibre.android.style.layers

open class PropertyValue<T>(val name: String, val value: T) {
    override fun toString(): String = "$name: $value"
}

class PaintPropertyValue<T>(name: String, value: T) : PropertyValue<T>(name, value)

class LayoutPropertyValue<T>(name: String, value: T) : PropertyValue<T>(name, value)
