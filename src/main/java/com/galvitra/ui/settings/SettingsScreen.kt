/*
 * Builds the settings page, with a theme picker, an offline map card, a screen orientation choice
 * and a footer, all in one scrolling list below a fixed header. SettingsScreen collects state from
 * two ViewModels, owns the file picker launcher and a saved flag that tracks whether the picker is
 * open, and forwards everything to SettingsContent as plain values and callbacks. SettingsContent
 * holds no state of its own, so it can be rendered with any hand-built state. Each card is drawn
 * by SettingsSection, which adds the frame and an accessible heading.
 */
package com.galvitra.ui.settings

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvitra.R
import com.galvitra.domain.model.AppTheme
import com.galvitra.domain.model.ScreenOrientation
import com.galvitra.ui.components.ThemeSelector
import com.galvitra.ui.importgpx.PageHeader
import com.galvitra.ui.theme.navigatorButtonBorder
import com.galvitra.ui.theme.navigatorButtonColors
import com.galvitra.ui.theme.navigatorCardColors

/** Full page, entry point: with the ViewModels and the file picker launcher. */
@Composable
fun SettingsScreen(
    theme: AppTheme,
    onThemeChange: (AppTheme) -> Unit,
    saveFailed: Boolean,
    onBack: () -> Unit,
    footer: @Composable () -> Unit,
    displayModel: DisplaySettingsViewModel = viewModel(),
    mapModel: OfflineMapSettingsViewModel = viewModel(),
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so the page stops
    // reacting to updates while it is in the background.
    val display by displayModel.state.collectAsStateWithLifecycle()
    val mapState by mapModel.state.collectAsStateWithLifecycle()

    // Saved across configuration changes so the import button stays disabled if the activity is
    // recreated while the system picker is in front.
    var pickingMap by rememberSaveable { mutableStateOf(false) }
    // OpenDocument returns the chosen document's Uri, or null when the user cancels the picker.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pickingMap = false
        // The flag is cleared before the null check, so cancelling also re-enables the button;
        // only a real selection starts an import.
        if (uri != null) mapModel.importMap(uri)
    }

    // On entry, load the state of the current map.
    LaunchedEffect(mapModel) { mapModel.reload() }

    // ViewModel methods are passed as references, which keeps SettingsContent free of any
    // ViewModel type.
    SettingsContent(
        theme = theme,
        onThemeChange = onThemeChange,
        saveFailed = saveFailed,
        onBack = onBack,
        footer = footer,
        display = display,
        map = mapState,
        pickingMap = pickingMap,
        onOrientation = displayModel::setOrientation,
        onRetrySave = displayModel::retrySave,
        onReloadMap = mapModel::reload,
        onImportMap = {
            pickingMap = true
            // Offer every file type.
            picker.launch(arrayOf("*/*"))
        },
    )
}

/** Stateless skeleton that can be tried out directly. */
@Composable
fun SettingsContent(
    theme: AppTheme,
    onThemeChange: (AppTheme) -> Unit,
    saveFailed: Boolean,
    onBack: () -> Unit,
    footer: @Composable () -> Unit,
    display: DisplaySettingsUiState,
    map: OfflineMapSettingsState,
    pickingMap: Boolean,
    onOrientation: (ScreenOrientation) -> Unit,
    onRetrySave: () -> Unit,
    onReloadMap: () -> Unit,
    onImportMap: () -> Unit,
) {
    // The header sits outside the LazyColumn and the list takes the remaining height through
    // weight, so only the list scrolls and the header stays in place.
    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader(stringResource(R.string.settings_title), onBack)
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Gets the caller's saveFailed flag, which is separate from display.saveFailed shown
            // further down for the orientation setting.
            item { ThemeSelector(theme = theme, onThemeChange = onThemeChange, saveFailed = saveFailed) }
            item {
                SettingsSection(R.string.settings_maps) {
                    val current = map.map
                    // Shows the map details when one exists, the "no map" text only when nothing
                    // is loading, and nothing while a map is null but busy, because the progress
                    // bar below covers that case.
                    when {
                        current != null -> {
                            Text(
                                stringResource(R.string.settings_active_map),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(current.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            // Formats the byte count in locale-aware units such as kB or MB, which
                            // is why a Context is needed here.
                            Text(
                                Formatter.formatFileSize(LocalContext.current, current.sizeBytes),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        !map.busy ->
                            Text(stringResource(R.string.settings_no_map), style = MaterialTheme.typography.bodyLarge)
                    }

                    // busy covers both importing and reloading, and importing only picks which of
                    // the two messages appears under the bar.
                    if (map.busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            stringResource(
                                if (map.importing) R.string.settings_map_importing
                                else R.string.settings_map_loading,
                            ),
                        )
                    }

                    Text(
                        stringResource(R.string.settings_map_hint),
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Button(
                        onClick = onImportMap,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        // No new import can start while loading or while the file picker is open.
                        enabled = !map.busy && !pickingMap,
                        colors = navigatorButtonColors(),
                        border = navigatorButtonBorder(),
                    ) {
                        Text(stringResource(R.string.settings_import_map))
                    }

                    // Confirmation is driven by the state's imported flag, so it appears only
                    // after the ViewModel reports a finished import.
                    if (map.imported) {
                        Text(stringResource(R.string.settings_map_imported), style = MaterialTheme.typography.bodyMedium)
                    }
                    // The reload button is disabled while busy, so a second reload cannot start on
                    // top of one already running.
                    map.error?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = onReloadMap, enabled = !map.busy) {
                            Text(stringResource(R.string.reload_map))
                        }
                    }
                }
            }
            item {
                SettingsSection(R.string.settings_orientation) {
                    // Null until the display settings have loaded, so before then no option is
                    // selected and every row is disabled.
                    val current = display.settings?.orientation
                    Text(
                        stringResource(R.string.settings_orientation_hint),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // selectableGroup lets accessibility services treat the rows as one radio
                    // group.
                    Column(modifier = Modifier.selectableGroup()) {
                        // Rows follow the enum's declaration order, so reordering
                        // ScreenOrientation reorders the options on screen.
                        ScreenOrientation.entries.forEach { option ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = current == option,
                                        enabled = display.settings != null,
                                        role = Role.RadioButton,
                                        onClick = { onOrientation(option) },
                                    )
                                    .heightIn(min = 56.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onClick is null so that the whole Row handles the tap through
                                // selectable, which gives a 56dp touch target and avoids two click
                                // handlers for one choice.
                                RadioButton(
                                    selected = current == option,
                                    onClick = null,
                                    enabled = display.settings != null,
                                )
                                // The when lists every enum value and has no else branch, so
                                // adding a ScreenOrientation value fails to compile until it is
                                // given a label here.
                                Text(
                                    stringResource(
                                        when (option) {
                                            ScreenOrientation.AUTOMATIC -> R.string.settings_orientation_auto
                                            ScreenOrientation.PORTRAIT -> R.string.settings_orientation_portrait
                                            ScreenOrientation.LANDSCAPE -> R.string.settings_orientation_landscape
                                        },
                                    ),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
            }
            // The item exists only while the last save has failed, and it goes away once the state
            // clears saveFailed.
            if (display.saveFailed) {
                item {
                    Text(
                        stringResource(R.string.settings_save_failed),
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = onRetrySave) {
                        Text(stringResource(R.string.reload_map))
                    }
                }
            }
            // The footer is the last list item, so it scrolls with the content and is not pinned
            // to the bottom.
            item { footer() }
        }
    }
}

/** Framed card with a title row and the section's content below it. */
@Composable
private fun SettingsSection(
    title: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared frame for every card, with full width, rounded corners and the app's card colors.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = navigatorCardColors(),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Marked as a heading so that screen reader users can jump from one section to the
            // next.
            Text(
                stringResource(title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // Content runs inside this Column's scope, so its children get the same 12dp spacing
            // below the title.
            content()
        }
    }
}
