/*
 * Offline-map settings screen state; busy starts true, so the screen shows loading before the
 * first load.
 */
package com.galvitra.ui.settings

data class OfflineMapSettingsState(
    val map: OfflineMapInfo? = null,
    val busy: Boolean = true,
    val importing: Boolean = false,
    val error: String? = null,
    val imported: Boolean = false,
)
