package com.galvitra.ui.cockpit

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.galvitra.AppDriver
import com.galvitra.navigation.NavigationService
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CockpitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    private var service: ServiceController<NavigationService>? = null
    private var startId = 0

    /**
     * Robolectric only records started services: hands each start or stop to the one running
     * service, as Android would, and destroys it once it has stopped itself.
     */
    private fun runService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = service ?: Robolectric.buildService(NavigationService::class.java, intent).create()
            service = running
            running.get().onStartCommand(intent, 0, ++startId)
            AppDriver.idle()
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    }

    @Before
    fun host() {
        // The app's host outlives a test in two statics: lifecycle's view model factory keeps the
        // first Application, and Compose's UI dispatcher keeps the Choreographer (and any frame it
        // was waiting for) that Robolectric replaced. Both are pointed at this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The service's end leaves nothing running for the next test. */
    @After
    fun endService() {
        service?.destroy()
    }

    /** Drives north at 10 m/s: a fix every 2 s, each 20 m further and 10 m higher. */
    private fun drive(fixes: Int) = repeat(fixes) { i ->
        AppDriver.idle(1_000)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0 + i * 0.00018
            longitude = 9.0
            altitude = 200.0 + i * 10
            speed = 10f
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        AppDriver.idle(1_000)
    }

    @Test
    fun cockpitRefusesABadNameThenRecordsATripAndSavesItToTheCatalog() {
        AppDriver.start()
        AppDriver.waitForText("Cockpit")
        AppDriver.click("Cockpit")
        AppDriver.type("Recording name", "Ride/1")
        assertNotNull(AppDriver.find("Invalid name", substring = true))
        assertTrue(SemanticsProperties.Disabled in AppDriver.find("Start cockpit")!!.config)
        AppDriver.type("Recording name", "Morning ride")
        AppDriver.click("Start cockpit")
        AppDriver.waitUntil("the cockpit to record") { runService(); AppDriver.find("Stop") != null }

        drive(3)
        AppDriver.waitForText("Current speed: 36 km/h")
        AppDriver.waitForText("Distance: 0.04 km")
        assertNotNull(AppDriver.find("Altitude: 220 m"))
        assertNull(AppDriver.find("Recording time: — h:min:s"))

        AppDriver.click("Stop")
        AppDriver.waitUntil("the summary") { runService(); AppDriver.find("Trip summary") != null }
        assertNotNull(AppDriver.find("Distance: 0.04 km"))
        assertNotNull(AppDriver.find("Max altitude: 220 m"))
        assertNotNull(AppDriver.find("Recorded points: 3 points"))
        AppDriver.click("Save")
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        AppDriver.waitForText("Morning ride")
    }

    @Test
    fun aDiscardedCockpitTripStaysOutOfTheCatalog() {
        AppDriver.start()
        AppDriver.waitForText("Cockpit")
        AppDriver.click("Cockpit")
        AppDriver.type("Recording name", "Evening ride")
        AppDriver.click("Start cockpit")
        AppDriver.waitUntil("the cockpit to record") { runService(); AppDriver.find("Stop") != null }
        drive(2)
        AppDriver.click("Stop")
        AppDriver.waitUntil("the summary") { runService(); AppDriver.find("Trip summary") != null }
        AppDriver.click("Discard")
        AppDriver.waitForText("Follow a track")
        AppDriver.click("Follow a track")
        AppDriver.waitForText("No saved tracks yet. Import a GPX file to start.")
        assertNull(AppDriver.find("Evening ride"))
    }
}
