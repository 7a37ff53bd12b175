package com.galvitra.data.gpx

import android.database.sqlite.SQLiteException

import java.io.IOException

/**
 * SQLite failures become IOException keeping the cause; others are rethrown unchanged.
 */
internal fun Throwable.mapCatalogError(): Nothing {
    when (this) {
        is SQLiteException -> throw IOException("Archivio GPX non disponibile.", this)
        else -> throw this
    }
}
