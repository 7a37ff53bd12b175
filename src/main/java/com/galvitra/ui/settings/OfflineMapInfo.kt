/*
 * Names an offline map and gives its size in bytes.
 */
package com.galvitra.ui.settings

data class OfflineMapInfo(val name: String, val sizeBytes: Long)
