// Stand-in for MapLibre's org.maplibre.android.style.sources.Source: a style source known by id.
package org.maplibre.android.style.sources

open class Source(val id: String)
