/*
 * Hosts the app's top-level Compose UI. After a startup logo shown for up to two seconds, it
 * switches between the home import screen, the navigation map and the cockpit using a saved page
 * value. External open-navigation requests arrive as an increasing integer, and each one is
 * applied once, only after the session has left the RESTORING state. The recording view model's
 * session and recording state decide whether a map request lands on the cockpit, and whether pages
 * are hidden behind a pending cockpit recording decision. Nothing renders until the theme view
 * model supplies a theme.
 */
package com.galvitra.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import com.galvitra.domain.model.AppTheme
import com.galvitra.navigation.SessionStatus
import com.galvitra.ui.cockpit.CockpitScreen
import com.galvitra.ui.components.GpxExportHost
import com.galvitra.ui.components.RecordingDecision
import com.galvitra.ui.components.RecordingViewModel
import com.galvitra.ui.importgpx.ImportGpxScreen
import com.galvitra.ui.navigation.NavigationScreen
import com.galvitra.ui.theme.NavigatorTheme
import com.galvitra.ui.theme.ThemeViewModel
import kotlinx.coroutines.delay

private const val STARTUP_LOGO_DURATION_MILLIS = 2_000L

@Composable
fun NavigatorApp(
    openNavigationRequest: Int = 0,
    themeViewModel: ThemeViewModel = viewModel(),
) {
    val appearance by themeViewModel.state.collectAsStateWithLifecycle()
    var page by rememberSaveable { mutableStateOf(AppPage.HOME) }
    // Holds the highest request number already acted on. It is saved so that a recreated activity
    // holding the same request value does not switch pages again.
    var handledRequest by rememberSaveable { mutableIntStateOf(0) }
    // Because of this early return, the saveable values below are first created only once a theme
    // is known, so the logo deadline starts counting from that point.
    val theme = appearance.theme ?: return
    // The deadline is stored on the elapsedRealtime clock and saved. After a configuration change,
    // the logo shows only for the remaining time, not for another full two seconds.
    val startupLogoUntil by rememberSaveable {
        mutableLongStateOf(SystemClock.elapsedRealtime() + STARTUP_LOGO_DURATION_MILLIS)
    }
    var startupLogoFinished by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The wait is the remaining time, clamped to 0..2000 ms. For example, recreation 1500 ms
        // after the start waits 500 ms, and a deadline already passed gives a negative value that
        // becomes 0.
        delay((startupLogoUntil - SystemClock.elapsedRealtime()).coerceIn(0L, STARTUP_LOGO_DURATION_MILLIS))
        // This flag is saved, so after recreation the logo stays hidden and the effect completes
        // at once.
        startupLogoFinished = true
    }
    // The system back arrow is active only after startup has finished and only away from home.
    BackHandler(page != AppPage.HOME && startupLogoFinished) { page = AppPage.HOME }

    NavigatorTheme(theme) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
                if (!startupLogoFinished) {
                    Image(
                        painter = painterResource(
                            if (theme == AppTheme.SOFT) R.drawable.gpxdev_logo_soft
                            else R.drawable.gpxdev_logo_cyber,
                        ),
                        contentDescription = stringResource(R.string.dashboard_logo_description),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(32.dp)
                            .sizeIn(maxWidth = 260.dp, maxHeight = 88.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                // The view model is first requested only after the logo ends. The same instance is
                // passed to RecordingDecision below, so the page logic and the decision UI read
                // one shared state.
                val recordingDecisionModel = viewModel<RecordingViewModel>()
                val session by recordingDecisionModel.session.collectAsStateWithLifecycle()
                val recording by recordingDecisionModel.recording.collectAsStateWithLifecycle()
                // The session and recording values are keys, so a request that arrives while the
                // session is RESTORING is checked again when the status changes.
                LaunchedEffect(openNavigationRequest, session.status, session.mode, recording.mode) {
                    if (
                        openNavigationRequest > handledRequest &&
                        session.status != SessionStatus.RESTORING
                    ) {
                        // For example, with request 3, handledRequest 2 and a session mode of
                        // COCKPIT, the page becomes COCKPIT and handledRequest becomes 3. Further
                        // recompositions with request 3 then do nothing.
                        page = if (
                            session.mode == ActivityMode.COCKPIT ||
                            (recording.pending && recording.mode == ActivityMode.COCKPIT)
                        ) AppPage.COCKPIT else AppPage.MAP
                        handledRequest = openNavigationRequest
                    }
                }
                // While a cockpit recording decision is pending, no page is shown behind it.
                if (!(recording.pending && recording.mode == ActivityMode.COCKPIT)) when (page) {
                    // If a cockpit session is running, a map page shows the cockpit instead.
                    AppPage.MAP -> if (session.mode == ActivityMode.COCKPIT && session.isRunning) {
                        CockpitScreen(onBack = { page = AppPage.HOME })
                    } else {
                        NavigationScreen(onBack = { page = AppPage.HOME })
                    }
                    AppPage.COCKPIT -> CockpitScreen(onBack = { page = AppPage.HOME })
                    AppPage.HOME -> ImportGpxScreen(
                        onOpenNavigation = { page = AppPage.MAP },
                        theme = theme,
                        onThemeChange = themeViewModel::select,
                        themeSaveFailed = appearance.saveFailed,
                        onOpenCockpit = { page = AppPage.COCKPIT },
                    )
                }
                // Drawn after the page, so it sits above it at the bottom. Choosing the dashboard
                // returns the page to home.
                RecordingDecision(
                    onDashboard = { page = AppPage.HOME },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    viewModel = recordingDecisionModel,
                )
                // Drawn last, so it overlays the recording decision at the same bottom-center
                // position.
                GpxExportHost(modifier = Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
}
