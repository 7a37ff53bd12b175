package com.galvitra.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Paleta sémantica de la app: combina el [ColorScheme] de Material con los
 * matices propios de la navegación.
 */
data class NavigatorPalette(
    val scheme: ColorScheme,
    val map: MapPalette,
    val action: Color,
    val onAction: Color,
    /** Borde del elemento seleccionado. */
    val selectionBorder: Color,
    /** Fondo del banner de indicación. */
    val maneuverBackground: Color,
    /** Tinta del ícono de indicación sobre `maneuverBackground`. */
    val maneuverArrow: Color,
    /** Fondo del botón de seguimiento de cámara. */
    val followActive: Color,
    /** Contenido sobre `followActive`. */
    val onFollowActive: Color,
    /** Color del estado GPS activo. */
    val gpsActive: Color = Color(0xFF0F5B38),
    /** Color de advertencia. */
    val warning: Color = Color(0xFF6F4500),
    /** Color de peligro. */
    val danger: Color = Color(0xFF9F1D2D),
    /** Color del valor de distancia en el banner de indicación. */
    val maneuverDistance: Color = Color.White,
    val stopAction: Color = danger,
    val onStopAction: Color = Color.White,
    /** Color del contenido del banner de indicación. */
    val maneuverContent: Color = Color.White,
    /** Borde tenue para indicadores superpuestos al mapa. */
    val instrumentBorder: Color = scheme.outlineVariant,
    /** Fondo del visor. */
    val viewBackground: Color = scheme.surface,
    /** Contenido sobre `viewBackground`. */
    val onView: Color = scheme.onSurface,
    /** Color del botón de detener en la pantalla de inicio. */
    val homeStopAction: Color = stopAction,
    /** Contenido del botón de detener en la pantalla de inicio. */
    val onHomeStopAction: Color = onStopAction,
    /** Color del botón de grabar. */
    val recordAction: Color = action,
    /** Contenido del botón de grabar. */
    val onRecordAction: Color = Color.Black,
)
