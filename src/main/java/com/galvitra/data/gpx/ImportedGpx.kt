/*
 * Describes a GPX file that has been imported, with its display metadata.
 */
package com.galvitra.data.gpx

import java.io.File

data class ImportedGpx(
    val file: File,
    val displayName: String,
    val sizeBytes: Long,
    val id: String? = null,
)
