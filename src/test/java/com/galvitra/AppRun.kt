package com.galvitra

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app in its host: `mvn test -Dtest=AppRun` launches MainActivity through
 * NavigatorApplication, lets the startup logo pass, prints what the screen shows and saves a
 * screenshot to target/app-start.png. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val activity = AppDriver.start()
        AppDriver.idle(1_000)
        println("Screen texts:")
        AppDriver.texts().forEach { println("  $it") }
        val file = File(System.getProperty("app.screenshot", "target/app-start.png"))
        AppDriver.screenshot(activity, file)
        println("Screenshot: ${file.absolutePath}")
    }
}
