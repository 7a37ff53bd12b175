/*
 * Outcomes of a follow-camera decision: keep still, animate, or jump.
 */
package com.galvitra.ui.map

enum class CameraMotion { STAY, ANIMATE, JUMP }
