package com.galvitra.navigation

import com.galvitra.domain.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All per-track calculators are built off the main thread, and maximum speed starts from the
 * current elapsed time.
 */
private suspend fun NavigationController.makePrepared(id: String, track: Track): NavigationController.Prepared =
    withContext(Dispatchers.Default) {
        NavigationController.Prepared(id, track, TrackProgressCalculator(track), TrackGuidanceCalculator(track),
            ArrivalTimeEstimator(track), SessionMaximumSpeed(elapsedMillis()))
    }
