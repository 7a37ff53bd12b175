/*
 * Binds a NavigationViewModel to NavigationContent: the view model's state flow is rendered, and
 * every UI callback is routed back to a view model method. On first composition the screen calls
 * loadMap and then prepareMap, and it requests fine and coarse location permission when
 * hasLocationPermission returns false. Location updates follow the host lifecycle, and
 * stopLocation also runs when the screen leaves composition. A document picker supplies map files,
 * and settings intents let the user recover when location is unavailable.
 */
package com.galvitra.ui.navigation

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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvitra.location.LocationStatus

@Composable
fun NavigationScreen(
    onBack: () -> Unit,
    viewModel: NavigationViewModel = viewModel(),
) {
    NavigationStatusBar()
    // Collection pauses while the lifecycle is below STARTED, so background emissions cause no
    // recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on the view model, so this runs once per instance; loadMap is called before
    // prepareMap.
    LaunchedEffect(viewModel) {
        viewModel.loadMap()
        viewModel.prepareMap()
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The grant map is ignored; if the screen is stopped when the result arrives, the ON_START
        // observer starts location later instead.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) viewModel.startLocation()
    }
    LaunchedEffect(viewModel) {
        if (!viewModel.hasLocationPermission()) {
            locationPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
    DisposableEffect(lifecycle, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Both events call startLocation, so a single return to the foreground calls it at
                // least twice.
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME,
                -> viewModel.startLocation()
                Lifecycle.Event.ON_STOP -> viewModel.stopLocation()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) viewModel.startLocation()
        // Removing the observer and stopping location here keeps updates from outliving the screen
        // or a replaced lifecycle or view model.
        onDispose {
            lifecycle.removeObserver(observer)
            viewModel.stopLocation()
        }
    }

    // OpenDocument yields null when the user cancels, and nothing is loaded in that case.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let(viewModel::loadMap)
    }
    NavigationContent(
        state = state,
        onBack = onBack,
        onChooseMap = { picker.launch(arrayOf("*/*")) },
        onReloadMap = viewModel::loadMap,
        onToggleFollow = {
            viewModel.setFollowingLocation(!state.isFollowingLocation)
        },
        onMapOrientation = viewModel::setMapOrientation,
        onMapAppearance = viewModel::setMapAppearance,
        onZoomIn = { viewModel.zoomBy(1) },
        onZoomOut = { viewModel.zoomBy(-1) },
        onUserZoomChanged = viewModel::selectZoom,
        onManualCameraMove = { viewModel.setFollowingLocation(false) },
        onRenderError = viewModel::reportRenderError,
        onRetryLocation = {
            if (viewModel.hasLocationPermission()) {
                // With permission already granted, only a retry is needed; otherwise the
                // permission request is shown again.
                viewModel.retryLocation()
            } else {
                locationPermission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        },
        onLocationSettings = {
            val intent = if (state.location.status == LocationStatus.DISABLED) {
                // A DISABLED status sends the user to the system location switch; any other status
                // opens this app's details page, where permissions can be changed.
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            } else {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                )
            }
            context.startActivity(intent)
        },
        onStopNavigation = viewModel::stopNavigation,
    )
}
