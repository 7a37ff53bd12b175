/*
 * Maps each app theme to the string stored in preferences.
 */
package com.galvitra.domain.model

enum class AppTheme(val preferenceValue: String) {
    SOFT("standard"),
    CYBER("cyber")
}
