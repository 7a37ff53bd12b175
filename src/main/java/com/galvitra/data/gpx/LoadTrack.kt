package com.galvitra.data.gpx

import com.galvitra.data.database.TrackEntity
import com.galvitra.domain.model.Track

import java.io.FileInputStream

import kotlin.math.max

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun LocalGpxRepository.loadTrack(imported: ImportedGpx): Track {
    // Raise the default limits to the sizes recorded for this file in the catalog.
    val entry = imported.id?.let { dao.find(it) }?.takeIf {
        // Use the catalog entry only if it has no recorded problem and resolves to the same file.
        it.problem == null && checkedFile(it.fileName).canonicalFile == imported.file.canonicalFile
    }
    val defaults = GpxLimits()
    // Limits can only grow: each is max(default, recorded), and a missing count becomes 0, keeping
    // the default.
    val limits = entry?.let { defaults.copy(
        max(defaults.maxBytes, it.sizeBytes), max(defaults.maxPoints, it.pointCount ?: 0),
        max(defaults.maxSegments, it.segmentCount ?: 0)) } ?: defaults
    // Captured once so the parser's non-suspending callback can still check cancellation.
    val context = currentCoroutineContext()
    return FileInputStream(imported.file).use { input ->
        GpxParser(limits).parse(input) { context.ensureActive() }
    }.let { parsed -> entry?.customName?.let(parsed::copy) ?: parsed }
}
