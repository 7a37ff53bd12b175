/*
 * Tolerance is twice accuracy, floored at 40 m: accuracy 10 gives 40, 30 gives 60.
 */
package com.galvitra.navigation

import kotlin.math.max

fun trackToleranceMeters(accuracyMeters: Float): Double = max(40.0, accuracyMeters * 2.0)

const val MAX_TRACK_ACCURACY_METERS = 50f
