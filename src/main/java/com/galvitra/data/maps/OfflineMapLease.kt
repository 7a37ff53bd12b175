/*
 * Exposes a map while holding a reference that closing this lease closes.
 */
package com.galvitra.data.maps

import java.io.Closeable

class OfflineMapLease(
    val map: OfflineMap,
    private val reference: Closeable
) : Closeable {
    override fun close() = reference.close()
}
