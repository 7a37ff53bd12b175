/*
 * Cleans and checks user-entered recording names: normalizing trims whitespace and strips repeated
 * .gpx suffixes, and validation reports length or forbidden-character errors, with a blank or null
 * name giving no error.
 */
package com.galvitra.domain.model

const val MAX_RECORDING_NAME_LENGTH = 80

fun normalizedRecordingName(value: String?): String? {
    val input = value ?: return null
    var normalized = input.trim()
    // Retrims on each pass, so "a .gpx.GPX" becomes "a".
    while (normalized.endsWith(".gpx", ignoreCase = true)) {
        normalized = normalized.dropLast(4).trim()
    }
    return normalized.takeIf { it.isNotEmpty() }
}

fun recordingNameError(value: String?): RecordingNameError? {
    val normalized = normalizedRecordingName(value) ?: return null
    // Length counts the UTF-16 chars of the normalized name.
    if (normalized.length > MAX_RECORDING_NAME_LENGTH) {
        return RecordingNameError.TOO_LONG
    }
    // Surrogates and the non-characters U+FFFE / U+FFFF are rejected as code points
    val invalid = normalized.any { character ->
        character in "\\/:*?\"<>|" || Character.isISOControl(character)
    } || normalized.codePoints().anyMatch { codePoint ->
        codePoint in 0xD800 until 0xE000 || codePoint == 0xFFFE || codePoint == 0xFFFF
    }
    return RecordingNameError.INVALID_CHARACTERS.takeIf { invalid }
}
