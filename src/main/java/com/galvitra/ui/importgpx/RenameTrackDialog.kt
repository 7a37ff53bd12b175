/*
 * Shows a dialog for renaming a saved track, holding the edited name in saveable state and
 * checking it with trackNameError on every recomposition. The caller owns the busy, allowed and
 * error inputs and handles onSave. Saving needs the dialog to be idle, allowed and valid, and the
 * Save button and the keyboard Done action use that same check. canRenameTrack derives a
 * permission of this kind from the session's status and track id.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions

import com.galvitra.R
import com.galvitra.domain.model.SavedTrack
import com.galvitra.domain.model.TrackNameError
import com.galvitra.domain.model.trackNameError
import com.galvitra.navigation.SessionStatus

/**
 * While busy is true, the inputs, the buttons and outside dismissal are locked. When allowed is
 * false, the field and Save are disabled and a blocked notice appears.
 */
@Composable
internal fun RenameTrackDialog(
    track: SavedTrack,
    busy: Boolean,
    allowed: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed on track.id, so opening the dialog for another track resets the name to that track's
    // title, while the edits survive recreation for the same track.
    var name by rememberSaveable(track.id) { mutableStateOf(track.title) }
    // Because this is recomputed on each keystroke, the supporting text and the error outline
    // follow the current input.
    val validation = trackNameError(name)
    // For example, with busy false, allowed true and an empty name, validation is EMPTY, so
    // canSave is false and neither Save nor Done fires.
    val canSave = !busy && allowed && validation == null
    // Back presses and taps outside the dialog are ignored while busy. The lambda is rebuilt only
    // when busy or onDismiss changes.
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name) },
                enabled = canSave,
            ) { Text(stringResource(R.string.library_save_name)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel calls onDismiss directly, but it is disabled while busy, which matches
                // the guard in dismiss.
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.library_rename)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.library_rename_hint))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    enabled = !busy && allowed,
                    label = { Text(stringResource(R.string.library_name)) },
                    supportingText = {
                        Text(
                            stringResource(
                                when (validation) {
                                    // With a valid name, the limit hint is shown instead of an
                                    // error message.
                                    null -> R.string.library_name_limit
                                    TrackNameError.EMPTY -> R.string.library_name_empty
                                    TrackNameError.TOO_LONG -> R.string.library_name_long
                                    TrackNameError.INVALID_CHARACTERS -> R.string.library_name_invalid
                                },
                            ),
                        )
                    },
                    isError = validation != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (canSave) onSave(name) }),
                    singleLine = true,
                )
                // This notice is separate from name validation, so it can appear even when the
                // name itself is valid.
                if (!allowed) {
                    Text(
                        stringResource(R.string.library_rename_blocked),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The caller's error text is shown as given, not looked up as a string resource.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * A track can be renamed unless a session is being restored, or it is the
 * track of the current session while that session is not idle.
 */
internal fun canRenameTrack(state: ImportGpxUiState, id: String): Boolean =
    state.session.status != SessionStatus.RESTORING &&
        (state.session.trackId != id || state.session.status == SessionStatus.IDLE)
