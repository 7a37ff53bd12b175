/*
 * Reasons why recordingNameError rejects a recording name.
 */
package com.galvitra.domain.model

enum class RecordingNameError {
    TOO_LONG,
    INVALID_CHARACTERS
}
