/*
 * Enumerates travel direction along a track, including an UNKNOWN state.
 */
package com.galvitra.navigation

enum class TrackTravelDirection { UNKNOWN, FORWARD, BACKWARD }
