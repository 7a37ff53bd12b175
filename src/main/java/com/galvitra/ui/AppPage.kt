/*
 * Defines the three pages the app's UI can show.
 */
package com.galvitra.ui

enum class AppPage { HOME, MAP, COCKPIT }
