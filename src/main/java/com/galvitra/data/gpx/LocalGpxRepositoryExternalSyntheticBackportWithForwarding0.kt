package com.galvitra.data.gpx

/**
 * Declares no members or constructor parameters, so it carries no state.
 */
class LocalGpxRepositoryExternalSyntheticBackportWithForwarding0
