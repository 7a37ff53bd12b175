/*
 * Drives AndroidLocationProvider through Robolectric's LocationManager shadow. Permissions are
 * granted or denied on the application shadow, the GPS provider is switched on or off, and fixes
 * are simulated. Each test reads provider.state to follow the status from WAITING to ACTIVE,
 * DENIED or DISABLED. It also checks which readings of a fix reach the point, and that stop leaves
 * the state at its default.
 */
package com.galvitra.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.galvitra.AppDriver
import com.galvitra.NavigatorApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * AndroidLocationProvider as NavigatorApplication builds it, over the play-services-location
 * stand-in; fixes and settings come through Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidLocationProviderTest {
    private val app = RuntimeEnvironment.getApplication() as NavigatorApplication
    /**
     * One shadow of the system LocationManager, so every fix and provider switch in a test reaches
     * the same provider.
     */
    private val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    private val provider = AndroidLocationProvider(app)

    private fun grantFine() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * time is wall-clock milliseconds and elapsedRealtimeNanos is the same value in nanoseconds.
     * The block sets extra readings before the fix is sent.
     */
    private fun fix(time: Long, block: Location.() -> Unit = {}) {
        manager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.5
                longitude = 9.25
                this.time = time
                // The LocationManager passes on at most one fix a second by this clock.
                elapsedRealtimeNanos = time * 1_000_000
                block()
            },
        )
        // State is read right after this helper returns, so the fix has to be delivered before
        // then.
        AppDriver.idle()
    }

    @Test
    fun fixesTurnActiveWithTheirReadingsUntilStopped() {
        grantFine()
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        provider.start()
        // Permission granted and GPS on, but no fix yet, gives WAITING.
        assertEquals(LocationStatus.WAITING, provider.state.value.status)

        // The fixes are 2 s apart on the elapsed clock (1,000,000 then 1,002,000 ms), so neither
        // is held back by the one-a-second limit.
        fix(1_000_000L) {
            speed = 3.5f
            bearing = 270f
            accuracy = 4f
            altitude = 120.0
        }
        val state = provider.state.value
        assertEquals(LocationStatus.ACTIVE, state.status)
        val point = state.point!!
        assertEquals(45.5, point.latitude, 0.0)
        assertEquals(9.25, point.longitude, 0.0)
        assertEquals(3.5f, point.speedMetersPerSecond)
        assertEquals(270f, point.bearingDegrees)
        assertEquals(4f, point.accuracyMeters)
        assertEquals(120.0, point.elevationMeters)
        // The point keeps the fix's wall-clock time, not the elapsed-realtime value.
        assertEquals(1_000_000L, point.timestampMillis)

        // Negative speed and accuracy are dropped, as are readings the fix lacks.
        fix(1_002_000L) {
            speed = -1f
            accuracy = -1f
        }
        provider.state.value.point!!.let {
            assertNull(it.speedMetersPerSecond)
            assertNull(it.accuracyMeters)
            assertNull(it.bearingDegrees)
            assertNull(it.elevationMeters)
        }

        // After stop, a later fix must not change the state, which must equal a fresh
        // LocationState().
        provider.stop()
        fix(1_004_000L)
        assertEquals(LocationState(), provider.state.value)
    }

    @Test
    fun withoutPermissionItIsDenied() {
        // With both permissions denied, start must report DENIED before any fix arrives.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        provider.start()
        assertEquals(LocationStatus.DENIED, provider.state.value.status)
    }

    @Test
    fun locationOffIsDisabledAndTurningItOnRestartsUpdates() {
        grantFine()
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        provider.start()
        // Permission alone is not enough: with GPS off, start gives DISABLED.
        assertEquals(LocationStatus.DISABLED, provider.state.value.status)

        // Turning the provider on while started must move the state to WAITING without another
        // start call.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppDriver.idle()
        assertEquals(LocationStatus.WAITING, provider.state.value.status)
        fix(2_000_000L)
        assertEquals(LocationStatus.ACTIVE, provider.state.value.status)
    }
}
