package com.galvitra.ui.importgpx

/**
 * Two panes only in landscape, and only when width and height are large enough for the font scale
 * (a scale below 1 counts as 1).
 */
internal fun dashboardLayout(widthDp: Float, heightDp: Float, fontScale: Float): DashboardLayout {
    val scale = fontScale.coerceAtLeast(1f)
    // At font scale 1.5, width must be at least 1032 dp and height at least 450 dp.
    val twoPanes = widthDp > heightDp && widthDp >= 640f * scale + 72f && heightDp >= 300f * scale
    return DashboardLayout(twoPanes)
}
