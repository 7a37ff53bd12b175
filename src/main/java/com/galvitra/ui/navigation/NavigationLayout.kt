/*
 * Holds the orientation choice and the sidebar width in dp, which defaults to zero.
 */
package com.galvitra.ui.navigation

internal data class NavigationLayout(
    val landscape: Boolean,
    val sidebarWidthDp: Float = 0f,
)
