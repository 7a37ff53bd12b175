package com.galvitra.navigation

/**
 * A coarse turn category used for guidance.
 */
enum class Maneuver {
    STRAIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    LEFT,
    RIGHT,
    HAIRPIN_LEFT,
    HAIRPIN_RIGHT,
}
