/*
 * Reasons trackNameError gives for rejecting a proposed track name.
 */
package com.galvitra.domain.model

enum class TrackNameError { EMPTY, TOO_LONG, INVALID_CHARACTERS }
