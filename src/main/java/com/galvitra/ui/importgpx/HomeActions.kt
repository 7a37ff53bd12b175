package com.galvitra.ui.importgpx

/** Everything Home can do, as one value. */
data class HomeActions(
    val onTracks: () -> Unit,
    val onExplore: () -> Unit,
    val onFreeRecording: () -> Unit,
    val onSettings: () -> Unit,
    val onResume: () -> Unit,
    val onDismissSession: () -> Unit,
    /** Returns to the cockpit of a live ride; a no-op by default. */
    val onCockpit: () -> Unit = {},
    /** Ends a live ride; a no-op by default. */
    val onStop: () -> Unit = {},
)
