/*
 * Draws a small dot and "REC" label in a theme-dependent red, blinking between fully opaque and
 * fully transparent. A coroutine started on entering composition flips a remembered flag, and each
 * flip recomposes the row with the new alpha.
 */
package com.galvitra.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.ui.theme.LocalAppTheme
import kotlinx.coroutines.delay

@Composable
fun RecordingIndicator(modifier: Modifier = Modifier) {
    // Starts true, so the indicator shows immediately before the first toggle.
    var visible by remember { mutableStateOf(true) }
    // Blink the indicator every 700 ms
    LaunchedEffect(Unit) {
        // The Unit key starts this loop once per entry into composition; leaving composition
        // cancels it at the delay, ending the endless loop. One full on-off cycle takes 1400 ms.
        while (true) {
            delay(700)
            visible = !visible
        }
    }
    val recordingEnabled = stringResource(R.string.recording_enabled)
    // The SOFT theme gets the darker red; every other theme gets the lighter one.
    val recordingColor =
        if (LocalAppTheme.current == AppTheme.SOFT) Color(0xFFC62828)
        else Color(0xFFFF5252)
    // Merged semantics make screen readers announce the localized description for the whole
    // indicator, and it stays while the row is hidden.
    Box(
        modifier = modifier
            .semantics(mergeDescendants = true) { contentDescription = recordingEnabled }
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Hiding by alpha rather than removing the row keeps its space reserved, so surrounding
        // layout does not shift while blinking.
        Row(
            modifier = Modifier.alpha(if (visible) 1f else 0f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(6.dp).background(recordingColor, CircleShape))
            Text(
                "REC",
                color = recordingColor,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
