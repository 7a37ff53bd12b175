package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack

// Track detail body: the page header, then two side-by-side panes, a pinned
// actions pane, or a single scrolling pane, chosen by the available size.
@Composable
private fun BoxWithConstraintsScope.TrackDetailContent(
    onBack: () -> Unit,
    saved: SavedTrack,
    available: Boolean,
    onFavorite: (Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    state: ImportGpxUiState,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Size thresholds grow with the font scale, never below 1.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // maxWidth and maxHeight are in dp. The thresholds scale with the font, so at fontScale 1.3
    // two panes need at least 988 dp of width and 390 dp of height.
    val twoPane = maxWidth.value >= 760f * fontScale && maxHeight.value >= 300f * fontScale
    // At fontScale 1.3, pinning the actions needs at least 624 dp of height.
    val actionsFit = maxHeight.value >= 480f * fontScale
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The header sits outside every scrolling area, so its back and menu buttons stay visible.
        PageHeader(
            title = stringResource(R.string.detail_title),
            onBack = onBack,
            actions = { DetailHeaderActions(saved, available, onFavorite, menuOpen, state, onRename, onExport, onDelete) },
        )
        // twoPane is checked first, so a wide screen uses two panes even when it is too short for
        // actionsFit.
        when {
            // Wide and tall enough: content fills the remaining width, actions sit in a
            // fixed-width right pane; each pane scrolls on its own.
            twoPane -> Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) { content() }
                // The actions pane widens with the font as well: 390 dp at fontScale 1.3.
                Column(
                    modifier = Modifier
                        .width(300.dp * fontScale)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                ) { actions() }
            }
            // Tall enough: the content scrolls, the actions stay pinned below it.
            actionsFit -> {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) { content() }
                // actions() is measured at its own height outside the weighted column, so the
                // content gets only the height left after the header and actions.
                actions()
            }
            // Otherwise content and actions scroll together.
            else -> Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Padding wraps only the content, so the actions span the full width of the
                // scrolling column.
                Box(modifier = Modifier.padding(20.dp)) { content() }
                actions()
            }
        }
    }
}

@Composable
private fun RowScope.DetailHeaderActions(
    saved: SavedTrack,
    available: Boolean,
    onFavorite: (Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    state: ImportGpxUiState,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    // When the track is unavailable, the header shows no favorite button and no menu.
    if (available) {
        // The favorite button passes the opposite of the current state.
        IconButton(onClick = { onFavorite(!saved.isFavorite) }) {
            Icon(
                imageVector = if (saved.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                contentDescription = stringResource(if (saved.isFavorite) R.string.favorite_remove else R.string.favorite_add),
            )
        }
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_more))
        }
        // Each item closes the menu before running its action.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_rename)) },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                onClick = { menuOpen.value = false; onRename() },
            )
            // Export stays disabled while an export is in progress, so a second one cannot start
            // from here.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_download_gpx)) },
                leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
                enabled = !state.exportInProgress,
                onClick = { menuOpen.value = false; onExport() },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.common_delete)) },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                onClick = { menuOpen.value = false; onDelete() },
            )
        }
    }
}
