/*
 * Builds the setup page for a free recording and the card that lists one kind of recorded data.
 * The screen keeps no state of its own. The caller passes in the name, the enabled and
 * awaitingPermission flags and an error message, and gets name edits, back and start through
 * callbacks. The name is checked against recordingNameError on every recomposition. That one
 * result drives the field's supporting text, its error look and whether start is enabled. The
 * fixed pieces come from RecordingSetupSlots.FreeRecording, whose summary calls RecordingDataCard
 * once for each collected kind of data.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.galvitra.R
import com.galvitra.domain.model.MAX_RECORDING_NAME_LENGTH
import com.galvitra.domain.model.RecordingNameError
import com.galvitra.domain.model.recordingNameError
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import com.galvitra.ui.theme.navigatorCardColors

/**
 * Setup page of a free recording: an optional name, what will be recorded, and the start button.
 */
@Composable
fun FreeRecordingSetupScreen(
    name: String,
    onNameChange: (String) -> Unit,
    onBack: () -> Unit,
    onStart: () -> Unit,
    enabled: Boolean,
    awaitingPermission: Boolean,
    error: String?,
) {
    // The focus manager is read once here so that both the keyboard's Done action and the start
    // button can clear focus, closing the keyboard before onStart runs.
    val focus = LocalFocusManager.current
    // A blank name is no error: the recording then gets a dated name when it is saved.
    val nameError = recordingNameError(name)
    // imePadding shrinks the column by the keyboard's height, so the pinned start button stays
    // above the keyboard while the name is typed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row has a fixed 48dp height; the title's weight of 1f gives it all the width
        // left after the back button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The slot lambda has a RowScope receiver, matching TextButton's content parameter, so
            // its icon and label lay out side by side.
            TextButton(onClick = onBack, content = RecordingSetupSlots.FreeRecording.backLabel)
            Text(
                stringResource(R.string.recording_setup_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // The weight keeps the start button pinned to the bottom; the content above it scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.recording_setup_intro),
                style = MaterialTheme.typography.bodyLarge,
            )
            // This hint sits above the field in the muted onSurfaceVariant colour, separate from
            // the field's own label and placeholder.
            Text(
                stringResource(R.string.recording_setup_name_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // Locked while permission is awaited, so the name cannot change during that wait.
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && !awaitingPermission,
                label = RecordingSetupSlots.FreeRecording.recordingNameLabel,
                placeholder = RecordingSetupSlots.FreeRecording.recordingNameExampleLabel,
                supportingText = {
                    Text(
                        when (nameError) {
                            // With no error the supporting line still shows a note, so the field's
                            // height stays the same as errors appear and clear.
                            null -> stringResource(R.string.recording_setup_name_automatic)
                            // MAX_RECORDING_NAME_LENGTH is passed twice: first as the quantity
                            // that picks the plural form, then as the format argument shown in the
                            // text.
                            RecordingNameError.TOO_LONG -> pluralStringResource(
                                R.plurals.recording_setup_name_too_long,
                                MAX_RECORDING_NAME_LENGTH,
                                MAX_RECORDING_NAME_LENGTH,
                            )
                            // A when used as an expression must cover every case, so any further
                            // RecordingNameError value needs its own branch here before this
                            // compiles.
                            RecordingNameError.INVALID_CHARACTERS -> stringResource(R.string.recording_setup_name_invalid)
                        },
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
            // The caller's error shows inside the scrolling area, just below the name field, and
            // is cut to two lines; a null error adds nothing.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, maxLines = 2) }
            // The summary and data cards come after the error, so they scroll together with the
            // rest of the page above the pinned button.
            RecordingSetupSlots.FreeRecording.recordingSetupContent()
        }
        // Disabled while the name is invalid or a permission request is pending.
        Button(
            onClick = { focus.clearFocus(); onStart() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            enabled = enabled && !awaitingPermission && nameError == null,
            colors = navigatorButtonColors(),
            border = navigatorButtonBorder(),
        ) {
            // While awaitingPermission the label switches to the permissions text, and in that
            // state the button is disabled.
            Text(
                stringResource(
                    if (awaitingPermission) R.string.recording_setup_permissions else R.string.recording_setup_start,
                ),
            )
        }
    }
}

/**
 * One kind of data a recording collects: its icon, title and a short detail line.
 */
@Composable
internal fun RecordingDataCard(icon: Int, title: Int, detail: Int) {
    // icon, title and detail are resource ids, resolved at composition through painterResource and
    // stringResource.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = navigatorCardColors(),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and detail label the card, so the icon has no description of its own.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The detail uses bodyMedium with no weight set, so it reads as secondary to the
                // bold titleMedium title above it.
                Text(
                    stringResource(detail),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
