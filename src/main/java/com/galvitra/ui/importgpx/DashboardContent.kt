/*
 * Draws the home dashboard from one ImportGpxUiState snapshot. It turns that state into enabled
 * flags for four activity cards and a card for a session that is running or interrupted.
 * DashboardContent works out a ready flag and two gating flags once, then passes them to local
 * composable lambdas and private card composables. Every click goes out through a HomeActions
 * callback, so nothing here changes state. The result of dashboardLayout for the available size
 * and font scale picks between two panes side by side and one stacked column. PageHeader and
 * CatalogFeedback are public and do not depend on the dashboard's derived flags.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.AppTheme
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.theme.LocalAppTheme
import com.galvitra.ui.theme.LocalNavigatorPalette
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import com.galvitra.ui.theme.navigatorCardColors

/**
 * Builds the scrolling dashboard, with the header first, the caller's footer last, and optional
 * session and feedback items in between. Which items are added, and where the session card goes,
 * depends on the current state and on whether the layout chooses two panes.
 */
@Composable
fun DashboardContent(
    state: ImportGpxUiState,
    awaitingPermission: Boolean,
    actions: HomeActions,
    footer: @Composable () -> Unit,
) {
    val palette = LocalNavigatorPalette.current
    // The dashboard is ready only when the catalog is loaded, nothing is loading or working, and
    // no permission request is pending. For example, catalogLoaded = true with awaitingPermission
    // = true gives false, which disables the record and cockpit cards and the resume action.
    val ready = state.catalogLoaded && !state.loading && !state.working && !awaitingPermission

    // The free recording button is always SHOWN, but is enabled only if nothing is
    // running or recording.
    val canStartRecording = ready &&
        state.session.status == SessionStatus.IDLE &&
        state.recording.id == null
    // True for a cockpit session that is still running or was interrupted. It lets the cockpit
    // card stay enabled while canStartRecording is false, so the user can get back to it, and it
    // disables the explore card.
    val hasUnfinishedCockpit = state.session.mode == ActivityMode.COCKPIT &&
        (state.session.isRunning || state.session.status == SessionStatus.INTERRUPTED)

    // Kept as a lambda so the same card can sit in the left pane or stand as its own list item
    // without being written twice.
    val introduction = @Composable {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(R.string.home_welcome),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.home_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // When compact is true, which happens only in the two-pane layout, spacing is tighter and each
    // ActivityCard is smaller.
    val activityChoices = @Composable { compact: Boolean ->
        Column(
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Following a track is gated only on !state.working. Unlike recording, it stays
            // enabled while the catalog loads or a permission request is pending.
            ActivityCard(
                icon = R.drawable.ic_recording_route,
                title = R.string.home_follow,
                description = R.string.home_follow_hint,
                accent = palette.action,
                onAccent = palette.onAction,
                onClick = actions.onTracks,
                enabled = !state.working,
                compact = compact,
            )
            ActivityCard(
                icon = R.drawable.ic_recording_time,
                title = R.string.home_record,
                description = R.string.home_record_hint,
                accent = palette.recordAction,
                onAccent = palette.onRecordAction,
                onClick = actions.onFreeRecording,
                enabled = canStartRecording,
                compact = compact,
            )
            // Enabled when ready, no recording is pending, and either nothing runs or an
            // unfinished cockpit session exists. For example, a running non-cockpit navigation
            // session makes both canStartRecording and hasUnfinishedCockpit false, so the card is
            // disabled.
            ActivityCard(
                icon = R.drawable.ic_cockpit,
                title = R.string.cockpit_title,
                description = R.string.cockpit_home_hint,
                accent = palette.followActive,
                onAccent = palette.onFollowActive,
                onClick = actions.onCockpit,
                enabled = ready && !state.recording.pending &&
                    (canStartRecording || hasUnfinishedCockpit),
                compact = compact,
            )
            // The map is blocked only by ongoing work or an unfinished cockpit session. An
            // ordinary running or interrupted navigation session leaves it reachable.
            ActivityCard(
                icon = R.drawable.ic_explore_map,
                title = R.string.explore_map,
                description = R.string.home_explore_hint,
                accent = MaterialTheme.colorScheme.tertiaryContainer,
                onAccent = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = actions.onExplore,
                enabled = !state.working && !hasUnfinishedCockpit,
                compact = compact,
            )
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth.value and maxHeight.value are plain dp numbers. The font scale is passed along
        // so that larger text can affect the pane choice; only the twoPanes result is used here.
        val twoPanes = dashboardLayout(maxWidth.value, maxHeight.value, LocalDensity.current.fontScale).twoPanes
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(if (twoPanes) 12.dp else 20.dp),
        ) {
            item {
                DashboardHeader(onSettings = actions.onSettings)
            }
            // In one pane, the session card gets its own item above the feedback. In two panes it
            // replaces the introduction inside the Row instead, so it is shown in only one place.
            if (!twoPanes && (state.session.isRunning || state.session.status == SessionStatus.INTERRUPTED)) {
                item {
                    ActiveSessionCard(state, ready, actions)
                }
            }
            // This condition matches the checks inside CatalogFeedback, so the item is added only
            // when that composable will show a spinner or an error.
            if (state.loading || state.working || state.error != null || state.session.error != null) {
                item {
                    CatalogFeedback(state = state)
                }
            }
            if (twoPanes) {
                item {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weights 0.85 and 1.15 split the width left after the 32dp gap
                        // roughly 42.5% to 57.5%, which gives the activity cards the wider pane.
                        Box(modifier = Modifier.weight(0.85f)) {
                            if (state.session.isRunning || state.session.status == SessionStatus.INTERRUPTED) {
                                ActiveSessionCard(state, ready, actions)
                            } else {
                                introduction()
                            }
                        }
                        Box(modifier = Modifier.weight(1.15f)) {
                            activityChoices(true)
                        }
                    }
                }
            } else {
                item { introduction() }
                item { activityChoices(false) }
            }
            // The footer is an ordinary list item, so it scrolls with the content instead of
            // staying pinned.
            item { footer() }
        }
    }
}

/**
 * The logo box takes all width left over by the settings button, which keeps the button at the end
 * of the row.
 */
@Composable
private fun DashboardHeader(onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The drawable is chosen from LocalAppTheme: SOFT gets its own logo, and every other theme
        // uses the cyber variant.
        Box(Modifier.weight(1f)) {
            // Theme-specific logotype.
            Image(
                painter = painterResource(
                    if (LocalAppTheme.current == AppTheme.SOFT) R.drawable.gpxdev_logo_soft
                    else R.drawable.gpxdev_logo_cyber,
                ),
                contentDescription = stringResource(R.string.dashboard_logo_description),
                modifier = Modifier
                    .width(148.dp)
                    .height(48.dp),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit,
            )
        }
        // The minimum height of 48dp keeps the touch target usable even though a text button can
        // be shorter.
        TextButton(
            onClick = onSettings,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(stringResource(R.string.settings_title))
        }
    }
}

/**
 * icon, title and description are resource ids that are resolved here. When enabled is false, the
 * card stops responding to clicks and the icon circle switches to neutral colours in place of
 * accent and onAccent.
 */
@Composable
private fun ActivityCard(
    icon: Int,
    title: Int,
    description: Int,
    accent: Color,
    onAccent: Color,
    onClick: () -> Unit,
    enabled: Boolean,
    compact: Boolean,
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 72.dp else 104.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = navigatorCardColors(),
    ) {
        Row(
            modifier = Modifier.padding(if (compact) 10.dp else 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp),
        ) {
            // When disabled, the icon shows onSurfaceVariant at 60% alpha on surfaceContainerHigh.
            // The colours alone therefore make it clear why the card does not react.
            Surface(
                shape = CircleShape,
                color = if (enabled) {
                    accent
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                },
                contentColor = if (enabled) {
                    onAccent
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                },
            ) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(if (compact) 10.dp else 12.dp)
                        .size(if (compact) 24.dp else 26.dp),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    text = stringResource(title),
                    style = if (compact) {
                        MaterialTheme.typography.titleMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    },
                    fontWeight = FontWeight.Bold,
                )
                // Outside compact mode, Int.MAX_VALUE removes the line limit, so the ellipsis only
                // takes effect when compact limits the hint to one line.
                Text(
                    text = stringResource(description),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = if (compact) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This chevron is decorative. With a null contentDescription, accessibility services
            // read only the title and hint.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * Gives the session status, its title (falling back to the record label), a main action button,
 * and a secondary stop or discard button. All of these are chosen from whether the session is
 * interrupted and whether it is in cockpit mode.
 */
@Composable
private fun ActiveSessionCard(
    state: ImportGpxUiState,
    ready: Boolean,
    actions: HomeActions,
) {
    val interrupted = state.session.status == SessionStatus.INTERRUPTED
    val cockpit = state.session.mode == ActivityMode.COCKPIT
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(
                    when {
                        // Order matters here: cockpit with interrupted must be tested before
                        // cockpit alone. For non-cockpit sessions that are not interrupted, a null
                        // trackId means a free recording rather than navigation.
                        cockpit && interrupted -> R.string.cockpit_interrupted
                        cockpit -> R.string.cockpit_running
                        interrupted -> R.string.home_interrupted
                        state.session.trackId == null -> R.string.home_recording_active
                        else -> R.string.home_navigation_active
                    },
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = state.session.title ?: stringResource(R.string.home_record),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The action tests interrupted first, but the label tests cockpit first. An
            // interrupted cockpit session therefore shows the cockpit return label and calls
            // onResume. The button is enabled when ready, or for a session that is not interrupted
            // while no work runs. So returning to a live session still works while a permission
            // request is pending, but resuming needs ready.
            Button(
                onClick = when {
                    interrupted -> actions.onResume
                    cockpit -> actions.onCockpit
                    else -> actions.onExplore
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = ready || (!interrupted && !state.working),
                colors = navigatorButtonColors(),
                border = navigatorButtonBorder(),
            ) {
                Text(
                    stringResource(
                        when {
                            cockpit -> R.string.cockpit_return
                            interrupted -> R.string.resume_navigation
                            else -> R.string.home_return_map
                        },
                    ),
                )
            }
            // An interrupted session can only be dismissed, and that needs ready; the label reads
            // as stop for cockpit and discard otherwise. A running session can be stopped whenever
            // no work is in progress.
            if (interrupted) {
                TextButton(onClick = actions.onDismissSession, enabled = ready) {
                    Text(stringResource(if (cockpit) R.string.activity_stop else R.string.discard_session))
                }
            } else {
                TextButton(onClick = actions.onStop, enabled = !state.working) {
                    Text(stringResource(R.string.stop_navigation))
                }
            }
        }
    }
}

/**
 * Gives a 64dp-minimum bar with a 48dp back button and a title that takes the remaining width. The
 * actions slot runs in RowScope, so callers can add trailing buttons with row modifiers; by
 * default it is empty.
 */
@Composable
fun PageHeader(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(tonalElevation = 1.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = stringResource(R.string.back_button),
                )
            }
            // Marked as a heading for accessibility navigation. Long titles wrap to at most two
            // lines and then end in an ellipsis.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
                    .semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            actions()
        }
    }
}

/**
 * Shows a spinner row while loading or working, then at most one error line. The catalog error
 * takes priority over the session error, so when both are set only state.error appears.
 */
@Composable
fun CatalogFeedback(state: ImportGpxUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.loading || state.working) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Text(stringResource(R.string.catalog_working))
            }
        }
        (state.error ?: state.session.error)?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
