/*
 * Shows a setup form where the user types a name and then starts a cockpit session. It holds no
 * state of its own: the caller owns the name text, the enabled and awaiting-permission flags and
 * the error message, and receives edits and clicks through the callbacks. The name is checked on
 * every recomposition by recordingNameError, and a non-null result marks the field as in error and
 * disables the start button. The layout is a fixed header row, a flexible middle area holding the
 * form, and a full-width start button at the bottom.
 */
package com.galvitra.ui.cockpit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.recordingNameError
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors

/**
 * Callers must feed the value passed to onNameChange back into name, because the text field shows
 * only the text it is given.
 */
@Composable
fun CockpitSetupScreen(
    name: String,
    onNameChange: (String) -> Unit,
    onBack: () -> Unit,
    onStart: () -> Unit,
    enabled: Boolean,
    awaitingPermission: Boolean,
    error: String?,
) {
    // Captured once so that both the keyboard Done action and the start button can dismiss the
    // keyboard.
    val focus = LocalFocusManager.current
    // Recomputed on each recomposition, so the field's error state and the button's enabled state
    // follow every keystroke without any stored state.
    val nameError = recordingNameError(name)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(16.dp),
    ) {
        // Measured after imePadding and the 16dp padding, so a raised keyboard can shrink the
        // height. At 320dp, for example, the intro text is dropped so the field and button still
        // fit.
        val showIntroduction = maxHeight >= 360.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack) {
                    Text(stringResource(R.string.back_button))
                }
                Text(
                    stringResource(R.string.cockpit_setup_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Weight 1f makes this area take all remaining height, which pushes the button to the
            // bottom and centres the form vertically between the header and the button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                if (showIntroduction) {
                    Text(
                        stringResource(R.string.cockpit_setup_intro),
                        modifier = Modifier.padding(bottom = 20.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The field is locked when the caller disables it or while a permission request is
                // pending, so the name cannot be edited during that request.
                OutlinedTextField(
                    value = name,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled && !awaitingPermission,
                    label = { Text(stringResource(R.string.recording_setup_name)) },
                    supportingText = {
                        Text(
                            stringResource(
                                if (nameError == null) {
                                    // With a valid name, the supporting line explains automatic
                                    // recording.
                                    R.string.cockpit_auto_recording
                                } else {
                                    // With an invalid name, the supporting line switches to the
                                    // invalid-name message, capped at two lines like the valid
                                    // case.
                                    R.string.cockpit_invalid_name
                                },
                            ),
                            maxLines = 2,
                        )
                    },
                    isError = nameError != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true,
                )
                // Shown only when the caller passes a message, so a null error leaves no empty
                // line in the layout.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, maxLines = 2) }
            }
            // The button needs three conditions: enabled is true, no permission request is
            // pending, and the name is valid. A name that recordingNameError rejects keeps it
            // disabled even when enabled is true. Clearing focus first closes the keyboard before
            // onStart runs.
            Button(
                onClick = { focus.clearFocus(); onStart() },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = enabled && !awaitingPermission && nameError == null,
                colors = navigatorButtonColors(),
                border = navigatorButtonBorder(),
            ) {
                // While a permission request is pending, the disabled button shows the permissions
                // label instead of the start label.
                Text(
                    stringResource(
                        if (awaitingPermission) R.string.recording_setup_permissions else R.string.cockpit_start,
                    ),
                )
            }
        }
    }
}
