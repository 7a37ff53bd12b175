package com.galvitra.navigation

import com.galvitra.location.LocationState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Location × recording-session fan-in. Recording appends react to it.
 */
internal suspend fun locationSessionPair(location: Flow<LocationState>, session: Flow<NavigationSessionState>):
    Flow<Pair<LocationState, NavigationSessionState>> = location.combine(session, ::Pair)
