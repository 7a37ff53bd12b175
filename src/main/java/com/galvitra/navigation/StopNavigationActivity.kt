/*
 * Stops the navigation service and brings the main screen back with its navigation view open. It
 * shows no screen of its own and finishes right away.
 */
package com.galvitra.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvitra.MainActivity

class StopNavigationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NavigationService.requestStop(this)
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("open_navigation", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
