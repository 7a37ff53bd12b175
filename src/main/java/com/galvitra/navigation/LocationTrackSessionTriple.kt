package com.galvitra.navigation

import com.galvitra.location.LocationState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Location × track × session fan-in for track progress.
 */
internal suspend fun locationTrackSessionTriple(location: Flow<LocationState>, track: Flow<NavigationController.Prepared?>, session: Flow<NavigationSessionState>):
    Flow<Triple<LocationState, NavigationController.Prepared?, NavigationSessionState>> =
    combine(location, track, session, ::Triple)
