/*
 * Shows a dialog with the bundled changelog text, read from the app's assets off the main thread.
 * A produceState value starts as null, so the dialog first shows a spinner and then swaps in the
 * file text, or a localized error message if the read fails. The confirm button and a dismiss
 * request both call onDismiss.
 */
package com.galvitra.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvitra.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ChangelogDialog(onDismiss: () -> Unit) {
    val assets = LocalResources.current.assets
    val errorMessage = stringResource(R.string.changelog_read_error)
    // Keying on assets and errorMessage relaunches the read if either changes; null is kept to
    // mean the read is still in progress.
    val content by produceState<String?>(null, assets, errorMessage) {
        value = withContext(Dispatchers.IO) {
            try {
                assets.open("CHANGELOG.txt")
                    .bufferedReader()
                    .use { it.readText() }
            } catch (e: IOException) {
                // Only IOException is caught, so a missing or unreadable file shows this text. It
                // is resolved during composition because stringResource cannot be called inside
                // the coroutine.
                errorMessage
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.ok))
            }
        },
        title = { Text(stringResource(R.string.changelog_title)) },
        text = {
            val body = content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The spinner is centered even though the box aligns its content top-start.
                if (body == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // Scrolling is on the Text inside the 480dp-capped box, so a long changelog
                    // scrolls and stays selectable.
                    SelectionContainer {
                        Text(
                            text = body,
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
    )
}
