package com.galvitra.navigation

/**
 * Internal, not private, so this module's other files can use it.
 */
internal const val END_DISTANCE_METERS = 10.0
/**
 * Angle limits ascend: 8, 25, 60, 150 degrees.
 */
private const val HAIRPIN_LIMIT_DEGREES = 150.0
private const val TURN_LIMIT_DEGREES = 60.0
private const val STRAIGHT_LIMIT_DEGREES = 25.0
private const val MIN_CORNER_DEGREES = 8.0
private const val SIMPLIFICATION_METERS = 5.0
private const val MIN_POINT_SPACING_METERS = 3.0
private const val MAX_CURVE_SPAN_METERS = 120.0
private const val MERGE_GAP_METERS = 45.0
private const val PASS_MARGIN_METERS = 10.0
private const val MAX_ARRIVAL_ACCURACY_METERS = 10f
private const val SECOND_MANEUVER_MAX_GAP_METERS = 100.0
