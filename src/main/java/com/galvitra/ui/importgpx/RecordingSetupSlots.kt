/*
 * Supplies fixed Compose slot content for the free recording setup screen, held as lambda values
 * so a caller can pass them straight into slot parameters. The back label must run inside a
 * RowScope, so it fits a row-based slot, while the other lambdas need no receiver. The summary
 * lambda stacks a heading, four data cards and a closing availability note in one column, with
 * 12dp between neighbours. None of the lambdas takes arguments or holds state, so they render the
 * same way each time apart from the current theme and string resources.
 */
package com.galvitra.ui.importgpx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvitra.R

/**
 * Holds the composable lambdas shared by the free recording setup screen.
 */
internal object RecordingSetupSlots {
    /**
     * Composable lambdas used by the free recording setup screen.
     */
    internal object FreeRecording {
        /**
         * Content of the back button: home icon followed by the back label.
         */
        internal val backLabel: @Composable RowScope.() -> Unit = {
            Icon(
                painter = painterResource(R.drawable.ic_home),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Text(
                text = stringResource(R.string.recording_setup_back),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        /**
         * Label of the recording name field.
         */
        internal val recordingNameLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.recording_setup_name),
            )
        }

        /**
         * Placeholder of the recording name field.
         */
        internal val recordingNameExampleLabel: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.recording_setup_name_example),
            )
        }

        /**
         * Summary of the data collected while recording, with its availability note.
         */
        internal val recordingSetupContent: @Composable () -> Unit = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The heading semantics lets accessibility services, such as screen readers that
                // jump between headings, treat this title as a section start, while bold
                // titleLarge gives it visual weight.
                Text(
                    text = stringResource(R.string.recording_setup_summary),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                // The four cards follow the order they are written in the Column, so moving a call
                // here changes what users see first.
                RecordingDataCard(
                    R.drawable.ic_recording_route,
                    R.string.recording_setup_route_title,
                    R.string.recording_setup_route_detail,
                )
                // Same three-argument pattern as the route card: an icon drawable, then title and
                // detail string resources, here for speed.
                RecordingDataCard(
                    R.drawable.ic_recording_speed,
                    R.string.recording_setup_speed_title,
                    R.string.recording_setup_speed_detail,
                )
                // Altitude card, sharing the same spacing as its siblings through spacedBy.
                RecordingDataCard(
                    R.drawable.ic_recording_altitude,
                    R.string.recording_setup_altitude_title,
                    R.string.recording_setup_altitude_detail,
                )
                // Time card, the last of the four data cards.
                RecordingDataCard(
                    R.drawable.ic_recording_time,
                    R.string.recording_setup_time_title,
                    R.string.recording_setup_time_detail,
                )
                // The availability note uses onSurfaceVariant and bodyMedium, which set it apart
                // from the bold heading and the cards above.
                Text(
                    text = stringResource(R.string.recording_setup_availability),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
