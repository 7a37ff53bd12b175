/*
 * Hides the status bar while this composable is shown and its host is resumed, so that a swipe
 * reveals it only briefly. A DisposableEffect keyed on the activity, view and lifecycle installs a
 * lifecycle observer and a window-focus listener. Both re-hide the bar on resume or regained
 * focus, and the observer shows it again on stop. Disposal removes both listeners, shows the bar
 * and restores the earlier bar behavior.
 */
package com.galvitra.ui.navigation

import android.view.ViewTreeObserver
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun NavigationStatusBar() {
    val activity = LocalActivity.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    DisposableEffect(activity, view, lifecycle) {
        // Without a host activity there is no window to control, so the effect does nothing.
        if (activity == null) return@DisposableEffect onDispose {}
        val controller = WindowCompat.getInsetsController(activity.window, view)
        // Saved so that disposal can restore whatever behavior was set before this composable took
        // over.
        val previousBehavior = controller.systemBarsBehavior
        val statusBars = WindowInsetsCompat.Type.statusBars()

        fun hideStatusBar() {
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(statusBars)
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> hideStatusBar()
                Lifecycle.Event.ON_STOP -> controller.show(statusBars)
                else -> Unit
            }
        }
        // Regaining focus, for example after a dialog, can bring the bar back, so it is hidden
        // again, but only while resumed.
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasWindowFocus ->
            when {
                hasWindowFocus && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ->
                    hideStatusBar()
            }
        }

        lifecycle.addObserver(observer)
        view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        // Hides the bar at once if the host is already started, without waiting for a later
        // lifecycle event.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            hideStatusBar()
        }

        // Restores the bar and its behavior so that screens shown afterwards are not left without
        // a status bar.
        onDispose {
            lifecycle.removeObserver(observer)
            view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            controller.show(statusBars)
            controller.systemBarsBehavior = previousBehavior
        }
    }
}
