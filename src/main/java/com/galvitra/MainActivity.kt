/*
 * Hosts the Compose UI and turns an "open_navigation" intent extra into a rising counter that
 * NavigatorApp receives as openNavigationRequest. Both onCreate and onNewIntent pass their intent
 * to consumeNavigationIntent, and the counter is saved to and restored from the instance-state
 * bundle. Display settings from a DisplaySettingsViewModel are bound before the content is set.
 */
package com.galvitra

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.galvitra.ui.NavigatorApp
import com.galvitra.ui.settings.DisplaySettingsViewModel
import com.galvitra.ui.settings.bindDisplaySettings

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each change recomposes NavigatorApp. It is a counter rather than a flag,
     * so every request produces a new value even when the previous one was already handled.
     */
    private var openNavigationRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is restored before the intent is consumed, so a new request adds to the saved value
        // instead of being overwritten. For example, a saved value of 2 plus an intent with the
        // extra gives 3.
        openNavigationRequest = savedInstanceState?.getInt(NAVIGATION_REQUEST) ?: 0
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        consumeNavigationIntent(intent)
        bindDisplaySettings(
            settings = ViewModelProvider(this)[DisplaySettingsViewModel::class.java].state,
        )
        setContent {
            NavigatorApp(openNavigationRequest = openNavigationRequest)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's current intent, so later reads of intent see this one and not
        // the launch intent.
        setIntent(intent)
        consumeNavigationIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(NAVIGATION_REQUEST, openNavigationRequest)
        super.onSaveInstanceState(outState)
    }

    private fun consumeNavigationIntent(intent: Intent) {
        if (intent.getBooleanExtra("open_navigation", false)) {
            openNavigationRequest += 1
            // Removing the extra keeps a later onCreate that reads the same intent object from
            // counting the request a second time.
            intent.removeExtra("open_navigation")
        }
    }

    private companion object {
        const val NAVIGATION_REQUEST = "navigation_request"
    }
}
