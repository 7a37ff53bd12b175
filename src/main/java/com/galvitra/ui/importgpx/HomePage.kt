package com.galvitra.ui.importgpx

/** Home's pages. */
internal enum class HomePage { HOME, TRACKS, DETAIL, RECORDING, COCKPIT, SETTINGS }
