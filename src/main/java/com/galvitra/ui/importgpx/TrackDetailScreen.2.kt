package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors

/**
 * Actions under a track's detail: an optional record toggle, a blocking reason, any error, and one
 * primary button.
 */
@Composable
fun TrackDetailActions(
    state: ImportGpxUiState,
    ownSession: Boolean,
    awaitingPermission: Boolean,
    canStart: Boolean,
    blockedRes: Int?,
    available: Boolean,
    onOpenNavigation: () -> Unit,
    onStart: () -> Unit,
    onToggleRecording: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The recording choice is shown only before starting. Within its own session it is hidden.
        if (!ownSession) {
            val shape = RoundedCornerShape(12.dp)
            Surface(
                onClick = onToggleRecording,
                enabled = canStart,
                shape = shape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                // The whole surface acts as the checkbox for accessibility services.
                modifier = Modifier.semantics {
                    role = Role.Checkbox
                    // Mirrors state.recordGpx so the announced state matches the visual checkbox.
                    toggleableState = if (state.recordGpx) ToggleableState.On
                    else ToggleableState.Off
                },
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // onCheckedChange is null so the checkbox takes no taps of its own. Every
                    // toggle goes through the Surface's onClick, so one tap never toggles twice.
                    Checkbox(
                        checked = state.recordGpx,
                        onCheckedChange = null,
                        enabled = canStart,
                        modifier = Modifier.size(24.dp),
                    )
                    // weight(1f) gives the label column the width left beside the checkbox.
                    Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                        Text(
                            text = stringResource(R.string.detail_record),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = stringResource(R.string.detail_record_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // blockedRes is a string resource id. Null means nothing blocks.
        if (blockedRes != null) {
            Text(
                text = stringResource(blockedRes),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        (state.error ?: state.session.error)?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }
        // In its own session the button only opens navigation, so it stays enabled when available
        // even if canStart is false. Otherwise it starts and needs canStart.
        Button(
            onClick = if (ownSession) onOpenNavigation else onStart,
            enabled = canStart || (ownSession && available),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = navigatorButtonColors(),
            border = navigatorButtonBorder(),
        ) { StartButtonContent(awaitingPermission, ownSession) }
    }
}
