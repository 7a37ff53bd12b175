/*
 * Holds one cockpit reading: integer label and unit, value text, optional unit text.
 */
package com.galvitra.ui.cockpit

data class CockpitMetric(val label: Int, val value: String, val unit: Int, val unitText: String? = null)
