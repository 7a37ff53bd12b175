/*
 * Renders a segmented row with one button per AppTheme entry, marking the one equal to theme as
 * selected and passing any tapped entry to onThemeChange. The caller owns the chosen theme and the
 * save outcome; this composable keeps no state and only reports taps. Active-button colors depend
 * on the theme currently provided through LocalAppTheme, while inactive buttons use the Material
 * color scheme. When saveFailed is true, an error line and a retry button appear below the row.
 */
package com.galvitra.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.ui.theme.LocalAppTheme
import com.galvitra.ui.theme.LocalNavigatorPalette

@Composable
fun ThemeSelector(
    theme: AppTheme,
    onThemeChange: (AppTheme) -> Unit,
    saveFailed: Boolean,
    compact: Boolean = false,
) {
    val palette = LocalNavigatorPalette.current
    val colors = MaterialTheme.colorScheme
    // Reads the applied theme from the composition rather than from the theme parameter, so the
    // highlight colors follow the palette in effect even when the two differ.
    val cyberSelected = LocalAppTheme.current == AppTheme.CYBER
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        if (!compact) {
            Text(stringResource(R.string.appearance_title), style = MaterialTheme.typography.titleSmall)
        }
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The index and entry count let itemShape round only the outer ends of the first and
            // last buttons.
            AppTheme.entries.forEachIndexed { index, choice ->
                SegmentedButton(
                    selected = theme == choice,
                    onClick = { onThemeChange(choice) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = AppTheme.entries.size),
                    modifier = Modifier.weight(1f).heightIn(min = if (compact) 48.dp else 56.dp),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = if (cyberSelected) palette.followActive else colors.primaryContainer,
                        activeContentColor = if (cyberSelected) palette.onFollowActive else colors.onPrimaryContainer,
                        activeBorderColor = if (cyberSelected) palette.followActive else palette.selectionBorder,
                        inactiveContainerColor = colors.surface,
                        inactiveContentColor = colors.onSurface,
                        inactiveBorderColor = colors.outline,
                    ),
                ) {
                    // Every entry other than SOFT shows the cyber label.
                    Text(stringResource(if (choice == AppTheme.SOFT) R.string.theme_soft else R.string.theme_cyber))
                }
            }
        }
        if (saveFailed) {
            Text(
                stringResource(R.string.theme_save_failed),
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Re-submits the current theme so the caller can retry saving it
            TextButton(onClick = { onThemeChange(theme) }) {
                Text(stringResource(R.string.theme_retry_save))
            }
        }
    }
}
