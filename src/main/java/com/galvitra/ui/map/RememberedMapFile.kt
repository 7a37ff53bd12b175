package com.galvitra.ui.map

import androidx.compose.runtime.RememberObserver
import java.io.Closeable

/**
 * Holds a map file lease. When Compose abandons this object, [destroyAbandoned]
 * is run and the lease is closed.
 */
internal class RememberedMapFile(private val lease: Closeable) : RememberObserver, Closeable {
    var destroyAbandoned: (() -> Unit)? = null

    override fun onRemembered() = Unit

    override fun onForgotten() = Unit

    /**
     * Forgetting leaves the lease open; only abandonment closes it, after the callback runs.
     */
    override fun onAbandoned() {
        destroyAbandoned?.invoke()
        close()
    }

    override fun close() = lease.close()
}
