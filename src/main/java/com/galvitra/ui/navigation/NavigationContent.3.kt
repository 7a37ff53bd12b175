package com.galvitra.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.components.StopNavigationButton
import com.galvitra.ui.theme.LocalNavigatorPalette

@Composable
fun ConfirmStopButton(
    confirmingStop: MutableState<Boolean>,
    onStopNavigation: () -> Boolean,
    onBack: () -> Unit
) {
    // The confirmation closes before the stop is attempted, so it also closes when stopping fails
    // and the screen stays open. The 48 dp minimum height keeps the touch target usable.
    TextButton(
        onClick = {
            confirmingStop.value = false
            // Leave the screen only when stopping succeeded.
            if (onStopNavigation()) onBack()
        },
        modifier = Modifier
            .heightIn(min = 48.dp)
    ) {
        Text(stringResource(R.string.confirm_stop_navigation))
    }
}

@Composable
fun CancelButton(confirmingStop: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmingStop.value = false },
        modifier = Modifier
            .heightIn(min = 48.dp)
    ) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
private fun PortraitStatus(
    state: NavigationUiState,
    onStop: () -> Unit,
    onDetails: () -> Unit,
    notificationsDisabled: Boolean
) {
    Surface(tonalElevation = 1.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val statusRes = when (state.session.status) {
                // An active session with no track is a recording, so it gets the recording label
                // instead of the navigation one.
                SessionStatus.ACTIVE -> if (state.session.trackId == null) {
                    R.string.recording_active_status
                } else {
                    R.string.navigation_active
                }
                SessionStatus.STARTING -> R.string.navigation_starting
                SessionStatus.INTERRUPTED -> R.string.resume_from_home
                else -> R.string.explore_mode
            }
            Text(
                stringResource(statusRes),
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium
            )
            // The stop button appears only while the session reports running.
            if (state.session.isRunning) StopNavigationButton(onStop)
        }
    }
    NavigationAlerts(state, onDetails, notificationsDisabled)
}

@Composable
private fun NavigationAlerts(
    state: NavigationUiState,
    onDetails: () -> Unit,
    notificationsDisabled: Boolean
) {
    // The notifications warning is independent of the error alert, so both banners can show at
    // once.
    if (notificationsDisabled) {
        Surface(
            onClick = onDetails,
            color = LocalNavigatorPalette.current.warning,
            contentColor = Color.White
        ) {
            Text(
                text = stringResource(R.string.notifications_disabled_running),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Only one alert is shown, taken in this order: screen error, then track error, then session
    // error, then recording error. A later error stays hidden until every earlier one is null.
    val alert = state.error ?: state.trackError ?: state.session.error ?: state.recording.error
    if (alert != null) {
        Surface(
            onClick = onDetails,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        ) {
            // Long errors are cut to two lines. Tapping opens the details view for the full text.
            Text(
                text = alert,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
