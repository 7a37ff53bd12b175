package com.galvitra.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.domain.model.MapAppearance
import com.galvitra.navigation.OffTrackState
import com.galvitra.navigation.OffTrackStatus
import com.galvitra.ui.theme.LocalAppTheme
import com.galvitra.ui.theme.LocalNavigatorPalette

private val MapAppearance.labelResource: Int
    get() = when (this) {
        MapAppearance.LIGHT -> R.string.map_appearance_light
        MapAppearance.DARK -> R.string.map_appearance_dark
    }

@Composable
private fun MapViewMenuItem(
    label: String,
    active: Boolean,
    useMapAccent: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val isSoftTheme = LocalAppTheme.current == AppTheme.SOFT
    // Accent text and border styling apply only to an active map-appearance item; other active
    // items get primaryContainer and keep the default text color.
    val isSelectedMapAppearance = active && useMapAccent
    val containerColor = when {
        !active -> Color.Transparent
        !useMapAccent -> colors.primaryContainer
        isSoftTheme -> colors.secondaryContainer
        else -> colors.secondary
    }
    val contentColor = if (isSoftTheme) {
        colors.onSecondaryContainer
    } else {
        colors.onSecondary
    }
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = if (isSelectedMapAppearance) {
                    contentColor
                } else {
                    Color.Unspecified
                },
            )
        },
        onClick = onClick,
        modifier = Modifier
            .background(containerColor)
            .then(
                if (isSelectedMapAppearance && isSoftTheme) {
                    Modifier.border(1.dp, LocalNavigatorPalette.current.selectionBorder)
                } else {
                    Modifier
                },
            )
            .semantics { selected = active },
        trailingIcon = {
            if (active) {
                Text(
                    text = "✓",
                    color = if (useMapAccent) contentColor else colors.primary,
                )
            }
        },
    )
}

@Composable
private fun OffTrackNotice(state: OffTrackState, onDetails: () -> Unit) {
    // Only a confirmed off-track state or a pending check shows the notice; every other status
    // renders nothing.
    if (state.status != OffTrackStatus.OFF_TRACK && state.status != OffTrackStatus.CHECKING) return
    val confirmed = state.status == OffTrackStatus.OFF_TRACK
    val palette = LocalNavigatorPalette.current
    Surface(
        onClick = onDetails,
        modifier = Modifier.widthIn(max = 280.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (confirmed) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            palette.warning
        },
        contentColor = Color.White,
        tonalElevation = 3.dp,
    ) {
        OffTrackNoticeContent(state)
    }
}

@Composable
private fun OffTrackNoticeContent(state: OffTrackState) {
    // The update block pushes the current state into the view on every recomposition.
    AndroidView(
        factory = { context ->
            OffTrackNoticeView(context).apply {
                // The wrapped view must not take clicks or focus itself, so taps reach the
                // Surface's onDetails handler instead of being consumed by the view.
                isClickable = false
                isFocusable = false
            }
        },
        update = { view -> view.setState(state) },
    )
}
