/*
 * Filters saved tracks by favorite status and accent-insensitive search terms, then sorts them by
 * recency, title or distance, and maps name checks to track name errors.
 */
package com.galvitra.domain.model

import java.text.Normalizer
import java.util.Locale

private val accents = Regex("\\p{M}+")
private val whitespace = Regex("\\s+")
/**
 * NFD splits letters from their accents and the marks are removed, so "é" matches "e"; runs of
 * whitespace become single spaces.
 */
private fun searchable(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(accents, "")
        .lowercase(Locale.ROOT).trim().replace(whitespace, " ")

fun libraryTracks(tracks: List<SavedTrack>, query: String, favoritesOnly: Boolean, order: TrackSortOrder): List<SavedTrack> {
    val terms = searchable(query).split(' ').filter(String::isNotEmpty)
    val filtered = tracks.filter { track ->
        (!favoritesOnly || track.isFavorite) && (terms.isEmpty() || searchable(track.title + ' ' + track.displayName).let { hay -> terms.all(hay::contains) })
    }
    val nameOrder = compareBy<SavedTrack>({ searchable(it.title) }).thenBy(SavedTrack::id)
    val comparator = when (order) {
        TrackSortOrder.RECENT -> compareByDescending<SavedTrack> { it.importedAtMillis }.thenBy(SavedTrack::id)
        TrackSortOrder.NAME -> nameOrder
        // Tracks without a usable distance sort last in both directions, and ties fall back to
        // title and then id.
        TrackSortOrder.DISTANCE_ASC -> compareBy<SavedTrack>({ libraryDistance(it) == null }, { libraryDistance(it) ?: 0.0 }).then(nameOrder)
        TrackSortOrder.DISTANCE_DESC -> compareBy<SavedTrack> { libraryDistance(it) == null }.thenComparator { a, b -> (libraryDistance(b) ?: 0.0).compareTo(libraryDistance(a) ?: 0.0) }.then(nameOrder)
    }
    return filtered.sortedWith(comparator)
}
/**
 * Negative, NaN or infinite distances count as missing.
 */
private fun libraryDistance(track: SavedTrack): Double? = track.totalDistanceMeters?.takeIf { it.isFinite() && it >= 0.0 }

/**
 * The checks run in this order, so an empty name reports EMPTY before any other error.
 */
fun trackNameError(value: String): TrackNameError? = when {
    normalizedRecordingName(value) == null -> TrackNameError.EMPTY
    recordingNameError(value) == RecordingNameError.TOO_LONG -> TrackNameError.TOO_LONG
    recordingNameError(value) == RecordingNameError.INVALID_CHARACTERS -> TrackNameError.INVALID_CHARACTERS
    else -> null
}
