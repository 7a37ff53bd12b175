/*
 * Immutable export state; a null requestName or message means nothing is pending.
 */
package com.galvitra.ui.components

data class GpxExportState(
    val requestName: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
)
