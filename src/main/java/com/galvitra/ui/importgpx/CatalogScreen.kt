/*
 * Renders the saved-track library as one scrolling list driven by an ImportGpxUiState snapshot,
 * and reports every user action upward through callbacks instead of changing that state here.
 * CatalogScreen derives one flag, catalogActive, which enables or disables the import, sort,
 * favourite and track buttons. It adds the feedback, retry and empty-state items only when their
 * conditions on the state hold. Each track row uses FavoriteButton for its star toggle and the
 * routeDistanceLabel and localizedCount helpers for its summary line, while sortLabelRes supplies
 * the label for both the sort button and its menu entries.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import com.galvitra.R
import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.TrackSortOrder
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import com.galvitra.ui.theme.navigatorCardColors

/**
 * Library screen: the import button and the search/sort/favourites controls above the list of
 * saved tracks, with feedback, retry and empty-state prompts in between.
 */
@Composable
fun CatalogScreen(
    state: ImportGpxUiState,
    listState: LazyListState,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onTrack: (String) -> Unit,
    onRetry: () -> Unit,
    onQuery: (String) -> Unit,
    onFavoritesOnly: (Boolean) -> Unit,
    onSort: (TrackSortOrder) -> Unit,
    onFavorite: (String, Boolean) -> Unit,
    onClearFilters: () -> Unit,
) {
    // The open state of the sort menu is the only state this screen keeps; everything else comes
    // from the state parameter. rememberSaveable keeps an open menu open across configuration
    // changes such as rotation.
    var sortMenuExpanded by rememberSaveable { mutableStateOf(false) }
    // Focus is cleared before the sort, favourite and track actions and on the keyboard's search
    // action, so the search field gives up focus and the keyboard closes before the action's
    // result is shown.
    val focusManager = LocalFocusManager.current
    // Actions that touch the catalogue are blocked while it is loading or saving.
    val catalogActive = state.catalogLoaded && !state.loading && !state.working

    // The header sits above the LazyColumn, and the LazyColumn takes the remaining height through
    // weight(1f), so only the list scrolls and the header stays in place.
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Lift the column above the on-screen keyboard so the focused search field stays visible.
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onBack is passed straight to the header, so this screen adds no behaviour of its own to
        // going back.
        PageHeader(title = stringResource(R.string.library_title), onBack = onBack)
        // The caller owns listState, so the scroll position is kept outside this composable. The
        // fixed string keys on the tool, feedback, retry and empty items, together with track ids
        // on the rows, keep the list positions stable while the conditional items appear and
        // disappear.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Primary import plus the search/sort/filter controls.
        item(key = "library_tools") {
            // The import/search block, the sort and favourites row and the result count all form
            // one lazy item, so they scroll away together with the tracks.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The button + search field side by side whenever the screen is wide enough to
                // hold them comfortably; it stacks (full width) on a narrow or font-scaled screen.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The side-by-side threshold scales with the text size, so the button +
                    // search stack in time on a narrow screen AND when the font is enlarged.
                    val threshold = 600.dp * LocalDensity.current.fontScale
                    // importButton and searchField are composable lambdas that take a Modifier, so
                    // the same controls can be placed in the Row or in the Column below with
                    // different sizing, without defining them twice.
                    val importButton: @Composable (Modifier) -> Unit = { modifier ->
                        Button(
                            onClick = onImport,
                            modifier = modifier.heightIn(min = 52.dp),
                            enabled = catalogActive,
                            colors = navigatorButtonColors(),
                            border = navigatorButtonBorder(),
                        ) {
                            // The button takes its label from the import_gpx string resource and
                            // uses the titleMedium text style, so its height grows with the font
                            // beyond the 52dp minimum.
                            Text(stringResource(R.string.import_gpx), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                    // The field is controlled: its text always comes from state.query, and each
                    // keystroke only calls onQuery. The shown text changes only after the caller
                    // updates the state.
                    val searchField: @Composable (Modifier) -> Unit = { modifier ->
                        OutlinedTextField(
                            value = state.query,
                            onValueChange = onQuery,
                            label = { Text(stringResource(R.string.library_search)) },
                            leadingIcon = {
                                Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null)
                            },
                            singleLine = true,
                            trailingIcon = if (state.query.isNotEmpty()) {
                                {
                                    // The clear icon exists only while the query is non-empty.
                                    // Tapping it sends an empty string through the same onQuery
                                    // path that typing uses.
                                    IconButton(onClick = { onQuery("") }) {
                                        Icon(painter = painterResource(R.drawable.ic_close), contentDescription = stringResource(R.string.library_clear_search))
                                    }
                                }
                            } else {
                                // With a null trailingIcon the field reserves no trailing slot, so
                                // an empty field gets the full width for its text.
                                null
                            },
                            modifier = modifier,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                        )
                    }
                    // Example: at font scale 1.0 the threshold is 600dp, and at 1.3 it is 780dp. A
                    // 700dp-wide area therefore shows the button and search side by side at the
                    // default font size, but stacks them at 1.3.
                    if (maxWidth >= threshold) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The button width scales with the font in the same way (180dp at 1.0,
                            // 234dp at 1.3), and the search field takes whatever width is left
                            // through weight(1f).
                            importButton(Modifier.width(180.dp * LocalDensity.current.fontScale))
                            searchField(Modifier.weight(1f))
                        }
                    } else {
                        // In the stacked layout both controls fill the width, with the button
                        // first and the search field below it.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            importButton(Modifier.fillMaxWidth())
                            searchField(Modifier.fillMaxWidth())
                        }
                    }
                }
                // FlowRow moves the favourites chip onto a second line when it and the sort button
                // do not fit side by side, with 4dp between the lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Sort as an outlined button that opens a dropdown of the sort orders.
                    Box {
                        // The click clears focus before it opens the menu, so the keyboard closes
                        // first. The button is disabled, like the other catalogue actions, while
                        // the catalogue is not loaded or is busy.
                        OutlinedButton(
                            onClick = {
                                focusManager.clearFocus()
                                sortMenuExpanded = true
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = catalogActive,
                        ) {
                            // The label shows the current sort order. Because of weight(1f, fill =
                            // false) the label takes only the width it needs but can shrink, so
                            // the dropdown icon stays visible on a narrow button.
                            Text(
                                stringResource(sortLabelRes(state.sortOrder)),
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            // The icon carries the "sort" description, because the label next to
                            // it names the current order rather than the action.
                            Icon(
                                painter = painterResource(R.drawable.ic_dropdown),
                                contentDescription = stringResource(R.string.library_sort),
                                modifier = Modifier.padding(start = 6.dp).size(20.dp),
                            )
                        }
                        // The menu is anchored through the Box that wraps the button. A dismissal,
                        // such as a tap outside, only closes it and leaves the sort order
                        // unchanged.
                        DropdownMenu(
                            expanded = sortMenuExpanded,
                            onDismissRequest = {
                                sortMenuExpanded = false
                            },
                        ) {
                            // Each TrackSortOrder entry becomes a menu item, and the current order
                            // is shown in bold. Choosing an entry closes the menu and then reports
                            // the order through onSort.
                            TrackSortOrder.entries.forEach { sortOrder ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            stringResource(sortLabelRes(sortOrder)),
                                            fontWeight = if (sortOrder == state.sortOrder) FontWeight.Bold else FontWeight.Normal,
                                        )
                                    },
                                    onClick = {
                                        sortMenuExpanded = false
                                        onSort(sortOrder)
                                    },
                                )
                            }
                        }
                    }
                    // The chip sends the negation of the current state.favoritesOnly, so the new
                    // value only takes effect once the caller updates the state. Its leading star
                    // is filled while the filter is on and outlined while it is off.
                    FilterChip(
                        selected = state.favoritesOnly,
                        onClick = { onFavoritesOnly(!state.favoritesOnly) },
                        label = { Text(stringResource(R.string.library_only_favorites)) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        leadingIcon = {
                            Icon(
                                painter = painterResource(if (state.favoritesOnly) R.drawable.ic_star else R.drawable.ic_star_outline),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                        },
                    )
                }
                // Result count for the current filters; shown only once the catalogue has loaded.
                if (state.catalogLoaded) {
                    // n is passed twice: once to choose the plural form and once to fill the
                    // number placeholder. For example, 1 selects the singular form and shows "1".
                    val n = state.visibleTracks.size
                    Text(
                        pluralStringResource(R.plurals.library_results, n, n),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Loading, saving and error feedback.
        if (state.loading || state.working || state.error != null || state.session.error != null) {
            // The feedback item appears while the catalogue is loading or saving, or when either
            // the catalogue error or the navigation session error is set. CatalogFeedback receives
            // the whole state to decide what to show.
            item(key = "library_feedback") {
                CatalogFeedback(state)
            }
        }

        // Retry prompt when the catalogue failed to load.
        if (!state.catalogLoaded && !state.loading) {
            // The retry item appears only when the catalogue is neither loaded nor loading, which
            // is the state after a failed load. The retry button is not gated by catalogActive.
            item(key = "library_retry") {
                TextButton(onClick = onRetry) {
                    Text(stringResource(R.string.retry_catalog))
                }
            }
        }

        // Empty state ("no saved GPX" / "no results"), with a clear-filters shortcut.
        if (state.catalogLoaded && state.visibleTracks.isEmpty()) {
            // The empty card appears only after the catalogue has loaded and the filtered list has
            // no tracks, so it never shows during loading.
            item(key = "library_empty") {
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = navigatorCardColors(),
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // state.tracks is checked here rather than visibleTracks. This tells "no
                        // tracks saved at all" apart from "saved tracks exist but the filters hide
                        // all of them".
                        Text(
                            stringResource(
                                if (state.tracks.isEmpty()) R.string.saved_tracks_empty else R.string.library_no_results,
                            ),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Offer a quick way out when search/favourites filter everything away.
                        if (state.query.isNotEmpty() || state.favoritesOnly) {
                            // The shortcut appears whenever a query or the favourites filter is
                            // active, including when no tracks are saved at all, and it hands the
                            // whole reset to onClearFilters.
                            TextButton(onClick = onClearFilters) {
                                Text(stringResource(R.string.library_clear_filters))
                            }
                        }
                    }
                }
            }
        }

        // The saved-track list.
        items(items = state.visibleTracks, key = { it.id }) { track ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // onChange receives the new checked value from the toggle. Focus is cleared, and
                // then the track id and that value are passed to onFavorite.
                FavoriteButton(
                    track = track,
                    enabled = catalogActive,
                    onChange = { favoriteEnabled ->
                        focusManager.clearFocus()
                        onFavorite(track.id, favoriteEnabled)
                    },
                )
                // Tapping the body of the row opens the track by its id. The row is disabled
                // together with the other catalogue actions while the catalogue is busy.
                OutlinedButton(
                    onClick = {
                        focusManager.clearFocus()
                        onTrack(track.id)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = catalogActive,
                ) {
                    // In the summary line, a missing segment or point count is shown as 0, while a
                    // missing distance is shown as the unavailable text from routeDistanceLabel.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The title takes weight(1f) and is cut with an ellipsis, so a long
                            // title never pushes the selected-track icon out of the row.
                            Text(
                                track.title,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The navigation icon marks the row whose id equals the trackId of the
                            // current session, and its content description lets screen readers
                            // announce that this track is the selected one.
                            if (state.session.trackId == track.id) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_navigation_notification),
                                    contentDescription = stringResource(R.string.library_selected),
                                )
                            }
                        }
                        // Argument order must match the placeholders in saved_track_summary:
                        // distance, segment count, point count.
                        Text(
                            stringResource(
                                R.string.saved_track_summary,
                                track.totalDistanceMeters.routeDistanceLabel(),
                                (track.segmentCount ?: 0).localizedCount(),
                                (track.pointCount ?: 0).localizedCount(),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Whether the track can be navigated: a track with a problem cannot.
                        Text(
                            stringResource(if (track.problem == null) R.string.saved_track_reference_points_available else R.string.saved_track_reference_points_pending),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Source file name.
                        Text(
                            track.displayName,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
    }
}

/**
 * Maps each sort order to its label for both the sort button and the menu items. The when has no
 * else branch, so a new TrackSortOrder entry stops the build until it is given a label here.
 */
private fun sortLabelRes(sortOrder: TrackSortOrder): Int = when (sortOrder) {
    TrackSortOrder.RECENT -> R.string.library_sort_recent
    TrackSortOrder.NAME -> R.string.library_sort_name
    TrackSortOrder.DISTANCE_ASC -> R.string.library_sort_shortest
    TrackSortOrder.DISTANCE_DESC -> R.string.library_sort_longest
}

/**
 * Star toggle that marks a saved track as favourite.
 */
@Composable
fun FavoriteButton(
    track: SavedTrack,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The description depends on the current favourite state and includes the track title, so a
    // screen reader announces both the action it will perform (add or remove) and which track it
    // applies to.
    val starDescription = stringResource(
        if (track.isFavorite) R.string.library_remove_favorite else R.string.library_add_favorite,
        track.title,
    )
    // The toggle reports the opposite of checked to onChange, so a favourite track reports false.
    // The 48dp size sets the touch target, and the checked content colour is set to onSurface so a
    // favourite star uses that colour instead of the default checked colour.
    IconToggleButton(
        checked = track.isFavorite,
        onCheckedChange = onChange,
        modifier = Modifier.size(48.dp),
        enabled = enabled,
        colors = IconButtonDefaults.iconToggleButtonColors(checkedContentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        // The filled star marks a favourite and the outlined star marks a track that is not one,
        // matching the star on the favourites filter chip.
        Icon(
            painter = painterResource(if (track.isFavorite) R.drawable.ic_star else R.drawable.ic_star_outline),
            contentDescription = starDescription,
        )
    }
}

/**
 * A route distance in kilometres, or the unavailable text when it is not known.
 */
@Composable
internal fun Double?.routeDistanceLabel(): String =
    if (this != null) stringResource(R.string.metric_distance_value, this / 1000.0)
    else stringResource(R.string.detail_unavailable)

/**
 * The count with the default locale's grouping, e.g. 1234 as "1,234".
 */
internal fun Int.localizedCount(): String = NumberFormat.getIntegerInstance().format(this)
