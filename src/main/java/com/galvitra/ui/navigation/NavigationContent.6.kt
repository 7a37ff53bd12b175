package com.galvitra.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.galvitra.R
import com.galvitra.domain.model.MapAppearance
import com.galvitra.domain.model.MapOrientation
import com.galvitra.ui.theme.localNavigatorPalette

@Suppress("ktlint:standard:function-naming")
@Composable
fun AttributionText(attribution: String) {
    Text(
        text = attribution,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun MapViewSelector(
    orientation: MapOrientation,
    onOrientation: (MapOrientation) -> Unit,
    appearance: MapAppearance?,
    onAppearance: (MapAppearance) -> Unit,
) {
    // The open state is remembered only in this composition. It is cleared on dismiss or on any
    // selection.
    var expanded by remember { mutableStateOf(false) }
    val palette = localNavigatorPalette.current
    // Every orientation other than NORTH_UP is labelled as course-up.
    val orientationLabel =
        stringResource(
            if (orientation == MapOrientation.NORTH_UP) {
                R.string.map_north_up
            } else {
                R.string.map_course_up
            },
        )
    // The button shows only an icon, so this string is its whole accessible description. A null
    // appearance leaves the appearance part out of it.
    val button =
        if (appearance == null) {
            stringResource(R.string.map_view_description, orientationLabel)
        } else {
            stringResource(
                R.string.map_view_appearance_description,
                orientationLabel,
                stringResource(appearance.labelResource),
            )
        }
    // Putting the button and the menu in one Box anchors the menu to the button's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier =
                Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = button },
            shape = RoundedCornerShape(12.dp),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    containerColor = palette.viewBackground,
                    contentColor = palette.onView,
                ),
            border = BorderStroke(1.dp, palette.selectionBorder),
        ) {
            // The button itself is described through its semantics.
            Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            MapOrientation.entries.forEach { mode ->
                val label =
                    stringResource(
                        if (mode == MapOrientation.NORTH_UP) {
                            // The menu uses the short north-up label, while the button description
                            // uses the full one. Course-up uses the same string in both places.
                            R.string.map_north_short
                        } else {
                            R.string.map_course_up
                        },
                    )
                // Choosing an entry reports it and closes the menu in the same click. The entry
                // matching the current orientation is marked active.
                MapViewMenuItem(
                    label = label,
                    active = orientation == mode,
                    onClick = {
                        onOrientation(mode)
                        expanded = false
                    },
                )
            }
            // A null appearance hides the appearance choices entirely, so callers without
            // appearance support get a menu with orientation only.
            if (appearance != null) {
                HorizontalDivider()
                MapAppearance.entries.forEach { mode ->
                    MapViewMenuItem(
                        label = stringResource(mode.labelResource),
                        active = appearance == mode,
                        useMapAccent = true,
                        onClick = {
                            onAppearance(mode)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
