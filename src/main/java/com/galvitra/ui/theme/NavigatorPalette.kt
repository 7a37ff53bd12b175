package com.galvitra.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Semantic palette of the app: combines Material's [ColorScheme] with the
 * hues specific to navigation.
 */
data class NavigatorPalette(
    val scheme: ColorScheme,
    val map: MapPalette,
    val action: Color,
    val onAction: Color,
    /** Border of the selected element. */
    val selectionBorder: Color,
    /** Background of the guidance banner. */
    val maneuverBackground: Color,
    /** Tint of the guidance icon on `maneuverBackground`. */
    val maneuverArrow: Color,
    /** Background of the camera-follow button. */
    val followActive: Color,
    /** Content on `followActive`. */
    val onFollowActive: Color,
    /** Color of the active GPS status. */
    val gpsActive: Color = Color(0xFF0F5B38),
    /** Warning color. */
    val warning: Color = Color(0xFF6F4500),
    /** Danger color. */
    val danger: Color = Color(0xFF9F1D2D),
    /** Color of the distance value in the guidance banner. */
    val maneuverDistance: Color = Color.White,
    val stopAction: Color = danger,
    val onStopAction: Color = Color.White,
    /** Color of the guidance banner's content. */
    val maneuverContent: Color = Color.White,
    /** Faint border for indicators overlaid on the map. */
    val instrumentBorder: Color = scheme.outlineVariant,
    /** Background of the view. */
    val viewBackground: Color = scheme.surface,
    /** Content on `viewBackground`. */
    val onView: Color = scheme.onSurface,
    /** Color of the stop button on the home screen. */
    val homeStopAction: Color = stopAction,
    /** Content of the stop button on the home screen. */
    val onHomeStopAction: Color = onStopAction,
    /** Color of the record button. */
    val recordAction: Color = action,
    /** Content of the record button. */
    val onRecordAction: Color = Color.Black,
)
