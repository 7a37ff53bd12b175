/*
 * Lifecycle and failure states a location provider can report.
 */
package com.galvitra.location

enum class LocationStatus {
    STOPPED,
    WAITING,
    ACTIVE,
    UNAVAILABLE,
    DISABLED,
    DENIED,
    ERROR,
}
