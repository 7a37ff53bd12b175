/*
 * Holds immutable UI state: a busy flag, optional error text, optional saved import, and a
 * counter.
 */
package com.galvitra.ui.components

import com.galvitra.data.gpx.ImportedGpx

internal data class RecordingDecisionState(
    val busy: Boolean = false,
    val error: String? = null,
    val saved: ImportedGpx? = null,
    val dashboardRequest: Int = 0,
)
