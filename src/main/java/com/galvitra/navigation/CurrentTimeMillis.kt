package com.galvitra.navigation

/**
 * Wall clock function reference for the recording accumulator.
 */
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
