/*
 * Maps light and dark map styles to their stored preference strings.
 */
package com.galvitra.domain.model

enum class MapAppearance(val preferenceValue: String) {
    LIGHT("light"),
    DARK("dark")
}
