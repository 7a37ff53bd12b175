/*
 * Draws the on-map controls: zoom out and zoom in buttons plus a toggle for following the
 * location. MapControls picks a layout from the landscape flag and passes the caller's callbacks
 * down unchanged. None of these composables keeps state of its own, so the follow toggle only
 * changes when the caller flips followEnabled in response to onToggleFollow. ZoomInIcon and
 * ZoomOutIcon draw the app's own zoom drawables at 24 dp, each with a localized description.
 */
package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvitra.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.Alignment
import com.galvitra.ui.theme.LocalNavigatorPalette

@Composable
fun ZoomOutIcon() {
    Icon(
        painterResource(R.drawable.ic_zoom_out),
        stringResource(R.string.zoom_out),
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ZoomInIcon() {
    Icon(
        painterResource(R.drawable.ic_zoom_in),
        stringResource(R.string.zoom_in),
        modifier = Modifier.size(24.dp)
    )
}

/**
 * The caller's modifier goes on the outer Column in portrait but straight onto the toggle in
 * landscape, so any size or padding it carries lands on different elements depending on
 * orientation.
 */
@Composable
fun MapControls(
    followEnabled: Boolean,
    landscape: Boolean,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onToggleFollow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (landscape) {
        // Only the "follow" marker, without the +/- buttons.
        FollowControl(followEnabled, onToggleFollow, modifier)
    } else {
        // Items are 8 dp apart and aligned to the end edge, so the 48 dp toggle lines up under the
        // right side of the wider zoom pill.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            ZoomControls(onZoomIn, onZoomOut)
            FollowControl(followEnabled, onToggleFollow)
        }
    }
}

/** The "follow" toggle button: when on, it takes the navigator palette's colors. */
@Composable
private fun FollowControl(enabled: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val pal = LocalNavigatorPalette.current
    // The button's new checked value is ignored; onToggle is called and the shown state comes only
    // from enabled, so a tap changes nothing visible until the caller recomposes with the flipped
    // flag. The 48 dp size is chained after the caller's modifier.
    FilledTonalIconToggleButton(
        checked = enabled,
        onCheckedChange = { onToggle() },
        modifier = modifier.size(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            checkedContainerColor = pal.followActive,
            checkedContentColor = pal.onFollowActive,
        ),
    ) {
        val iconRes = R.drawable.ic_follow_location
        // The icon never changes; only the spoken description follows the state, so enabled = true
        // reads follow_on.
        val label = stringResource(if (enabled) R.string.follow_on else R.string.follow_off)
        Icon(painterResource(iconRes), label, modifier = Modifier.size(26.dp))
    }
}

@Composable
private fun ZoomControls(onZoomIn: () -> Unit, onZoomOut: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        shadowElevation = 3.dp,
    ) {
        // The divider is 24 dp tall between 48 dp buttons, so it covers half the pill's height and
        // is centered by the Row's vertical alignment.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Zoom out sits on the left and zoom in on the right; each button calls the caller's
            // lambda directly on click.
            IconButton(onClick = onZoomOut, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Default.Remove, stringResource(R.string.zoom_out))
            }
            VerticalDivider(modifier = Modifier.height(24.dp))
            IconButton(onClick = onZoomIn, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Default.Add, stringResource(R.string.zoom_in))
            }
        }
    }
}
