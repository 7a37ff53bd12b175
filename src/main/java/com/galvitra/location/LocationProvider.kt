/*
 * Source of location state; by default, precise permission just means any permission.
 */
package com.galvitra.location

import kotlinx.coroutines.flow.StateFlow

interface LocationProvider {
    val state: StateFlow<LocationState>
    fun hasPermission(): Boolean
    fun hasPrecisePermission(): Boolean = hasPermission()
    fun start()
    fun stop()
}
