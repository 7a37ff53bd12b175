package com.galvitra.ui.importgpx

/**
 * How the home dashboard is laid out: two panes side by side, or the single phone column.
 */
internal data class DashboardLayout internal constructor(val twoPanes: Boolean)
