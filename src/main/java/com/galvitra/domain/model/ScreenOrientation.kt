/*
 * Maps each orientation choice to the string stored in preferences.
 */
package com.galvitra.domain.model

enum class ScreenOrientation(val preferenceValue: String) {
    AUTOMATIC("automatic"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
}
