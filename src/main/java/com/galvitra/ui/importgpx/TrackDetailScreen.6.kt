package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvitra.domain.model.SavedTrack
import com.galvitra.ui.theme.navigatorCardColors

@Composable
private fun RowScope.PageHeaderActions(
    saved: SavedTrack?,
    available: Boolean,
    onFavorite: (SavedTrack) -> Unit,
    menu: androidx.compose.runtime.MutableState<Boolean>,
    state: ImportGpxUiState,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    saved?.let { FavoriteButton(it, available, onFavorite) }
    Box {
        // The overflow button opens the menu only when a saved track exists and is available, so
        // the items below are reached only in that state.
        IconButton(
            onClick = { menu.value = true },
            modifier = Modifier.size(48.dp),
            enabled = saved != null && available,
        ) { Icon(Icons.Default.MoreVert, contentDescription = TrackDetailStrings.MenuContentDesc) }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            // Rename is disabled when there is no saved track, and otherwise follows
            // canRenameTrack for its id.
            val canRen = saved != null && canRenameTrack(state, saved.id)
            // Each item sets the caller-owned menu state to false before its callback, so the menu
            // is closed when the action runs.
            DropdownMenuItem(
                text = { Text(TrackDetailStrings.MenuRename) },
                onClick = {
                    menu.value = false
                    onRename()
                },
                enabled = canRen,
            )
            // Export has no enabled check of its own and relies on the overflow button's gate.
            DropdownMenuItem(
                text = { Text(TrackDetailStrings.MenuExportGpx) },
                onClick = {
                    menu.value = false
                    onExport()
                },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = TrackDetailStrings.MenuExportContentDesc) },
            )
            // A track cannot be deleted while a running session navigates it.
            val canDel =
                !state.session.isRunning ||
                    state.session.trackId != saved?.id
            DropdownMenuItem(
                text = { Text(TrackDetailStrings.MenuDelete) },
                onClick = {
                    menu.value = false
                    onDelete()
                },
                enabled = canDel,
            )
        }
    }
}

/**
 * Full-width rounded card with the title above the caller's content, which runs in the card's
 * ColumnScope.
 */
@Composable
private fun DetailSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = navigatorCardColors(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Text(title)
        content()
    }
}
