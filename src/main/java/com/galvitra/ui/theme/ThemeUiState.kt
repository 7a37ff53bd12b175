package com.galvitra.ui.theme

import com.galvitra.domain.model.AppTheme

/**
 * Selected theme (null until loaded) and whether the last save attempt for it failed.
 */
data class ThemeUiState(
    val theme: AppTheme? = null,
    val saveFailed: Boolean = false,
)
