/*
 * Lists the five states a session moves through.
 */
package com.galvitra.navigation

enum class SessionStatus { RESTORING, IDLE, STARTING, ACTIVE, INTERRUPTED }
