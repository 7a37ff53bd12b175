/*
 * Shows the cockpit screen by collecting the view model's state with lifecycle awareness and
 * passing it, with callbacks, to CockpitContent. It calls onBack when the session state says to
 * leave. It reports visibility to the view model through setVisible: true on start or resume,
 * false on stop and when the screen leaves composition. The location action either retries or
 * first asks for location permissions. The settings action opens system location settings when
 * location is disabled, and otherwise the app's details page.
 */
package com.galvitra.ui.cockpit

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvitra.domain.model.ActivityMode
import com.galvitra.location.LocationStatus
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.navigation.NavigationStatusBar

@Composable
internal fun CockpitScreen(onBack: () -> Unit, viewModel: CockpitViewModel = viewModel()) {
    NavigationStatusBar()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Leave the cockpit when a session of another mode is running or the session was interrupted.
    LaunchedEffect(state.session.status, state.session.mode) { if (state.session.isRunning && state.session.mode != ActivityMode.COCKPIT || state.session.status == SessionStatus.INTERRUPTED) onBack() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // The callback ignores which permissions were granted. It calls setVisible(true) only while
    // the screen is at least STARTED, so a result that arrives after stopping does not mark it
    // visible.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) viewModel.setVisible(true) }
    // Disposing removes the observer and then calls setVisible(false), so a screen that leaves
    // composition while started is still reported hidden.
    DisposableEffect(lifecycle, viewModel) { val observer=LifecycleEventObserver{_,event->when(event){Lifecycle.Event.ON_START,Lifecycle.Event.ON_RESUME->viewModel.setVisible(true);Lifecycle.Event.ON_STOP->viewModel.setVisible(false);else->{}}}; lifecycle.addObserver(observer); if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) viewModel.setVisible(true); onDispose{lifecycle.removeObserver(observer); viewModel.setVisible(false)} }
    // The arguments are positional: state, back, stop, location retry, then open settings.
    CockpitContent(
        state,
        onBack,
        viewModel::stop,
        {
            // Without permission, this requests both fine and coarse location. The launcher result
            // above then re-signals visibility instead of calling retryLocation.
            if(viewModel.hasLocationPermission()) viewModel.retryLocation() else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        },
        {context.startActivity(if(state.location.status==LocationStatus.DISABLED) Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))}
    )
}
