/*
 * Declares suspending calls to load, save and clear a single saved navigation session.
 */
package com.galvitra.data.navigation

interface NavigationSessionStore {
    suspend fun load(): SavedNavigationSession?
    suspend fun save(session: SavedNavigationSession)
    suspend fun clear()
}
