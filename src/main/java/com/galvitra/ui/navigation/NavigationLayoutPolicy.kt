/*
 * Derives the layout from the window size in dp, picking landscape only when the window is wider
 * than tall and at least 400 dp wide.
 */
package com.galvitra.ui.navigation

internal fun navigationLayout(widthDp: Float, heightDp: Float): NavigationLayout {
    val landscape = widthDp > heightDp && widthDp >= 400f
    return NavigationLayout(
        landscape = landscape,
        sidebarWidthDp = if (landscape) (widthDp * 0.26f).coerceIn(160f, 180f) else 0f,
    )
}

/**
 * Capped at 192 dp and never below 96 dp; a 300×250 map gives min(192, 188, 130) = 130.
 */
internal fun landscapeManeuverSize(mapWidthDp: Float, mapHeightDp: Float): Float {
    val maximumWidth = (mapWidthDp - 112f).coerceAtLeast(96f)
    val maximumHeight = (mapHeightDp - 120f).coerceAtLeast(96f)
    return minOf(192f, maximumWidth, maximumHeight)
}
