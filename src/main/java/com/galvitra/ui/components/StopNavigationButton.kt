/*
 * Draws the stop-navigation button in one of two layouts: a square, icon-only button when compact,
 * or an icon followed by a one-line label otherwise. The inHome flag switches to the palette's
 * home colors and adds the shared navigator border, and labelStyle only affects the labelled
 * layout.
 */
package com.galvitra.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.ui.theme.LocalNavigatorPalette
import com.galvitra.ui.theme.NavigatorPalette
import com.galvitra.ui.theme.navigatorButtonBorder

@Composable
fun StopNavigationButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    inHome: Boolean = false,
    labelStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // Colors come from the composition local, so they follow whatever palette the enclosing theme
    // provides.
    val palette: NavigatorPalette = LocalNavigatorPalette.current
    Button(
        onClick = onClick,
        modifier = if (compact) {
            // Compact mode fixes a 48 by 48 dp square; the zero padding set below keeps the 18 dp
            // icon centred in it.
            modifier.size(48.dp)
        } else {
            // Only a minimum height is set, so the width grows with the label text.
            modifier.heightIn(min = 40.dp)
        },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (inHome) palette.homeStopAction else palette.stopAction,
            contentColor = if (inHome) palette.onHomeStopAction else palette.onStopAction,
        ),
        border = if (inHome) {
            // The home variant takes its outline from the shared helper, so it matches other
            // navigator buttons.
            navigatorButtonBorder()
        } else {
            null
        },
        contentPadding = if (compact) {
            // Without this, the button's default padding would crowd the 48 dp square around the
            // icon.
            PaddingValues(0.dp)
        } else {
            PaddingValues(horizontal = 10.dp, vertical = 6.dp)
        },
    ) {
        // The icon carries the accessible name only in compact mode; otherwise the visible label
        // names the button and a null description avoids announcing it twice.
        Icon(
            painter = painterResource(R.drawable.ic_stop_navigation),
            contentDescription = if (compact) stringResource(R.string.stop_navigation) else null,
            modifier = Modifier.size(if (compact) 18.dp else 14.dp),
        )
        // The 6 dp spacer and the label exist only in the wide layout.
        if (!compact) {
            Spacer(Modifier.width(6.dp))
            // A single line keeps the button height close to its 40 dp minimum, whatever
            // labelStyle is passed.
            Text(
                text = stringResource(R.string.stop_navigation),
                maxLines = 1,
                style = labelStyle,
            )
        }
    }
}
