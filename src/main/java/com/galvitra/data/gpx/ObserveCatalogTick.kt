package com.galvitra.data.gpx

/**
 * Empty body: it returns at once and observes nothing.
 */
internal suspend fun LocalGpxRepository.observeCatalogTick() { }
