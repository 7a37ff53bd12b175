/*
 * Holds the loaded display settings and whether the latest save failed.
 */
package com.galvitra.ui.settings

import com.galvitra.domain.model.DisplaySettings

data class DisplaySettingsUiState(
    val settings: DisplaySettings? = null,
    val saveFailed: Boolean = false
)
