/*
 * Defines the app's two visual themes, SOFT and CYBER, and installs the chosen one for Compose
 * content. Each theme pairs a Material 3 color scheme with a map palette of CSS-style color
 * strings and extra navigation colors in a NavigatorPalette. NavigatorTheme resolves the palette
 * through paletteFor, sets the system bar icon style, and publishes the palette and theme through
 * composition locals before wrapping content in MaterialTheme. The button and card helpers read
 * those values back, so they give themed results only when called inside NavigatorTheme.
 */
package com.galvitra.ui.theme

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.galvitra.domain.model.AppTheme

/**
 * locationHalo is location (#0057A8 = 0, 87, 168) at 18% opacity, so change both together.
 */
val SoftMapPalette = MapPalette(
    background = "#F5F3EB",
    landcover = "#E1E9D8",
    landuse = "#E8EBDF",
    water = "#BCDCE7",
    buildings = "#D9D9D2",
    transit = "#777F78",
    roadBorder = "#9B9F96",
    roads = "#FFFFFF",
    boundaries = "#7B7D88",
    labels = "#27313A",
    labelHalo = "#FFFFFF",
    track = "#B4232D",
    location = "#0057A8",
    locationHalo = "rgba(0, 87, 168, 0.18)"
)

/**
 * Fields not listed here are inherited from SoftMapPalette, including background, roads, location
 * and locationHalo, so both themes share the same location dot and halo pair.
 */
val CyberMapPalette = SoftMapPalette.copy(
    landcover = "#DEE8D3",
    water = "#B5D9E6",
    buildings = "#D8D3CB",
    roadBorder = "#99958E",
    labels = "#1C1C1C",
    track = "#F2055C"
)

/**
 * Built with lightColorScheme, so any role not named here falls back to that builder's light
 * defaults; its outline also feeds SoftPalette's selectionBorder and instrumentBorder.
 */
private val softScheme = lightColorScheme(
    primary = Color.Black,
    onPrimary = Color(0xFFFDFCFF),
    primaryContainer = Color(0xFFF2ACE0),
    onPrimaryContainer = Color.Black,
    secondary = Color.Black,
    onSecondary = Color(0xFFFDFCFF),
    secondaryContainer = Color(0xFF9AE1E5),
    onSecondaryContainer = Color.Black,
    tertiary = Color.Black,
    onTertiary = Color(0xFFFDFCFF),
    tertiaryContainer = Color(0xFFFCFF8B),
    onTertiaryContainer = Color.Black,
    background = Color(0xFFF0EEF2),
    onBackground = Color.Black,
    surface = Color(0xFFFDFCFF),
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFEFEDF1),
    onSurfaceVariant = Color(0xFF202020),
    surfaceTint = Color(0xFFFDFCFF),
    surfaceBright = Color(0xFFFDFCFF),
    surfaceDim = Color(0xFFE5E3E7),
    surfaceContainerLowest = Color(0xFFFDFCFF),
    surfaceContainerLow = Color.White,
    surfaceContainer = Color(0xFFFDFCFF),
    surfaceContainerHigh = Color(0xFFF4F2F6),
    surfaceContainerHighest = Color(0xFFEFEDF1),
    error = Color(0xFF650A18),
    onError = Color.White,
    errorContainer = Color(0xFF9F1D2D),
    onErrorContainer = Color.White,
    outline = Color(0xFF505050),
    outlineVariant = Color(0xFF505050),
    inverseSurface = Color.Black,
    inverseOnSurface = Color(0xFFFDFCFF),
    inversePrimary = Color(0xFFFCFF8B),
    scrim = Color.Black
)

/**
 * Built with darkColorScheme, so unnamed roles take the dark defaults; tertiary and
 * tertiaryContainer are the same pink as CyberPalette's action and selectionBorder.
 */
private val cyberScheme = darkColorScheme(
    primary = Color(0xFFC5F544),
    onPrimary = Color(0xFF1C1C1C),
    primaryContainer = Color(0xFF2D0B1B),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFB6E536),
    onSecondary = Color(0xFF1C1C1C),
    secondaryContainer = Color(0xFF34343C),
    onSecondaryContainer = Color.White,
    tertiary = Color(0xFFF2055C),
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFFF2055C),
    onTertiaryContainer = Color.Black,
    background = Color(0xFF121218),
    onBackground = Color.White,
    surface = Color(0xFF1C1C24),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF34343C),
    onSurfaceVariant = Color(0xFFE0E0E0),
    surfaceTint = Color(0xFF1C1C24),
    surfaceBright = Color(0xFF34343C),
    surfaceDim = Color(0xFF121218),
    surfaceContainerLowest = Color(0xFF121218),
    surfaceContainerLow = Color(0xFF292931),
    surfaceContainer = Color(0xFF1C1C24),
    surfaceContainerHigh = Color(0xFF292931),
    surfaceContainerHighest = Color(0xFF34343C),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF9F1D2D),
    onErrorContainer = Color.White,
    outline = Color(0xFFA8ADA3),
    outlineVariant = Color(0xFF7E8379),
    inverseSurface = Color(0xFFF5F6F2),
    inverseOnSurface = Color(0xFF1C1C1C),
    inversePrimary = Color.Black,
    scrim = Color.Black
)

/**
 * Some roles reuse softScheme values (outline, secondaryContainer), so changing those scheme
 * entries also changes the borders and the home-stop and record buttons.
 */
val SoftPalette = NavigatorPalette(
    scheme = softScheme,
    map = SoftMapPalette,
    action = Color(0xFFF2ACE0),
    onAction = Color.Black,
    selectionBorder = softScheme.outline,
    maneuverBackground = Color(0xFFFCFF8B),
    maneuverArrow = Color.Black,
    maneuverContent = Color.Black,
    maneuverDistance = Color.Black,
    followActive = Color(0xFFFCFF8B),
    onFollowActive = Color.Black,
    instrumentBorder = softScheme.outline,
    homeStopAction = softScheme.secondaryContainer,
    onHomeStopAction = Color.Black,
    recordAction = softScheme.secondaryContainer,
    onRecordAction = Color.Black,
    gpsActive = Color(0xFF9AE1E5)
)

/**
 * Fewer arguments than SoftPalette: maneuverContent, maneuverDistance, instrumentBorder,
 * homeStopAction and onHomeStopAction are omitted, so they take whatever defaults NavigatorPalette
 * declares.
 */
val CyberPalette = NavigatorPalette(
    scheme = cyberScheme,
    map = CyberMapPalette,
    action = Color(0xFFF2055C),
    onAction = Color.Black,
    selectionBorder = Color(0xFFF2055C),
    maneuverBackground = Color(0xFF050509),
    maneuverArrow = Color(0xFFF2055C),
    followActive = Color(0xFFB6E536),
    onFollowActive = Color(0xFF1C1C1C),
    recordAction = Color(0xFFB6E536),
    onRecordAction = Color(0xFF1C1C1C),
    gpsActive = Color(0xFFB6E536)
)

/**
 * Outside NavigatorTheme these defaults apply, so a caller with no provider silently gets SOFT
 * colors; being static, a change in the provided value recomposes the whole provided subtree
 * instead of tracking individual readers.
 */
val LocalNavigatorPalette = staticCompositionLocalOf { SoftPalette }
val LocalAppTheme = staticCompositionLocalOf { AppTheme.SOFT }

/**
 * The when has no else branch, so adding an AppTheme value fails to compile until it is mapped to
 * a palette here.
 */
fun paletteFor(theme: AppTheme): NavigatorPalette =
    when (theme) {
        AppTheme.SOFT -> SoftPalette
        AppTheme.CYBER -> CyberPalette
    }

@Composable
fun NavigatorTheme(theme: AppTheme, content: @Composable () -> Unit) {
    val palette = paletteFor(theme)
    val view = LocalView.current
    // Skipped in layout previews, where there is no real window whose bars can be styled.
    if (!view.isInEditMode) {
        // Dark system bar icons on the light theme, light icons otherwise.
        SideEffect {
            // SideEffect runs after every successful composition; if the view's context is not
            // directly an Activity (for example a wrapped context), the bars are left as they are.
            val activity = view.context as? Activity ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(activity.window, view)
            // True means dark icons, so SOFT gets dark icons on its light bars and CYBER gets
            // light icons.
            val useLightSystemBars = theme == AppTheme.SOFT
            controller.isAppearanceLightStatusBars = useLightSystemBars
            controller.isAppearanceLightNavigationBars = useLightSystemBars
        }
    }
    // Both locals are provided before MaterialTheme, so content can read the palette, the theme
    // and MaterialTheme.colorScheme, which is palette.scheme.
    CompositionLocalProvider(
        LocalNavigatorPalette provides palette,
        LocalAppTheme provides theme
    ) {
        MaterialTheme(
            colorScheme = palette.scheme,
            content = content
        )
    }
}

@Composable
fun navigatorButtonColors(): ButtonColors {
    // Reads the composition local, so outside NavigatorTheme this yields SOFT's pink action color.
    val palette = LocalNavigatorPalette.current
    return ButtonDefaults.buttonColors(
        containerColor = palette.action,
        contentColor = palette.onAction,
        disabledContainerColor = palette.scheme.surfaceVariant,
        disabledContentColor = palette.scheme.onSurfaceVariant
    )
}

@Composable
fun navigatorButtonBorder(): BorderStroke? {
    // Only SOFT gets a border; callers must accept null for CYBER. The stroke color comes from
    // MaterialTheme, which under SOFT is softScheme.outline, 0xFF505050.
    val theme = LocalAppTheme.current
    return if (theme == AppTheme.SOFT) {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    } else {
        null
    }
}

@Composable
fun navigatorCardColors(): CardColors {
    // Unlike the button helpers this reads MaterialTheme, not the local palette. Disabled text is
    // onSurfaceVariant at 60% alpha, e.g. SOFT's 0xFF202020 becomes 0x99202020.
    val colors = MaterialTheme.colorScheme
    return CardDefaults.outlinedCardColors(
        containerColor = colors.surfaceContainerLow,
        contentColor = colors.onSurface,
        disabledContainerColor = colors.surfaceVariant,
        disabledContentColor = colors.onSurfaceVariant.copy(alpha = 0.6f)
    )
}
