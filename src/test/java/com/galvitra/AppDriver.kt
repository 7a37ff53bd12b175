package com.galvitra

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.galvitra.navigation.NavigationService
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/**
 * Drives the app under Robolectric as a person would: starts MainActivity through the manifest's
 * NavigatorApplication, lets time pass on the main looper, reads what the screens show and clicks or
 * types into them through their semantics (dialogs included, as each is its own Compose root).
 */
object AppDriver {
    private val roots = LinkedHashSet<ViewRootForTest>()
    private var service: ServiceController<NavigationService>? = null
    private var startId = 0

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Readies the host for a new screen; launch() calls it, a test composing its own content too. */
    fun resetHost() {
        roots.clear()
        stopServices()
        // Two statics outlive a test: lifecycle's view model factory keeps the first Application,
        // and Compose's UI dispatcher keeps the Choreographer Robolectric replaced. Both are
        // pointed at this test's.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        // Frames then come only as idle() moves the clock, so an open menu can't keep idle() busy.
        ShadowChoreographer.setPaused(true)
    }

    /** MainActivity is found by name, so this compiles before the activity does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent? = null): ActivityController<Activity> {
        resetHost()
        val type = try {
            Class.forName("com.galvitra.MainActivity") as Class<Activity>
        } catch (e: ClassNotFoundException) {
            throw AssertionError("MainActivity is not in the build yet: it does not compile", e)
        }
        return (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup()
    }

    /**
     * Starts the app and lets the 2 s startup logo pass: its delay runs on the looper's clock and
     * also on real time (a composition's delay uses kotlinx's default timer), so both must pass.
     */
    fun start(intent: Intent? = null): Activity {
        val startedAt = System.currentTimeMillis()
        val activity = launch(intent).get()
        idle(2_100)
        while (System.currentTimeMillis() - startedAt < 2_300) idle(16)
        // The dashboard shows the logo too: the logo alone means it is still the startup screen.
        val logo = activity.getString(R.string.dashboard_logo_description)
        waitUntil("the startup logo to pass") { texts().any { it != logo } }
        return activity
    }

    /**
     * Robolectric only records started services: hands each recorded start or stop to the one
     * running NavigationService, as Android would, and destroys it once it has stopped itself.
     */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(NavigationService::class.java, intent).create()
            service = running
            running.get().onStartCommand(intent, 0, ++startId)
            idle()
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { stopServices() }
    }

    /** Grants location and notifications, as a user would at the prompts, with GPS on. */
    fun grantLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Ends the running service, so nothing carries over to the next test. */
    fun stopServices() {
        service?.destroy()
        service = null
    }

    /** Advances the main looper's clock frame by frame, giving background work real time too. */
    fun idle(millis: Long = 100) {
        var left = millis
        do {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, left.coerceAtLeast(0))))
            left -= 16
        } while (left > 0)
    }

    /** Waits (up to [timeoutMillis] of real time) until [condition] holds, idling meanwhile. */
    fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen shows ${texts()}")
            idle(16)
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String, timeoutMillis: Long = 10_000) =
        waitUntil("'$text'", timeoutMillis) { find(text) != null }

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow }

    private fun labels(node: SemanticsNode): List<String> {
        val config = node.config
        return config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return liveRoots().flatMap {
            // Robolectric's looper does not always run the window's layout pass: lay out first.
            it.measureAndLayoutForTest()
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    /** Every text, editable text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap(::labels)

    /**
     * The merged node showing [text] (whole label, or part of it when [substring]); a closing
     * menu's items, which are no longer in the unmerged tree, don't count.
     */
    fun find(text: String, substring: Boolean = false): SemanticsNode? {
        val shown = nodes(merged = false).mapTo(HashSet()) { it.id }
        return nodes(merged = true).lastOrNull { node ->
            node.id in shown && labels(node).any { if (substring) it.contains(text) else it == text }
        }
    }

    private fun require(text: String, substring: Boolean) =
        find(text, substring) ?: throw AssertionError("'$text' is not on screen; it shows ${texts()}")

    /** Clicks the control showing [text] (or its nearest clickable ancestor). */
    fun click(text: String, substring: Boolean = false) {
        var node: SemanticsNode? = require(text, substring)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$text' is not clickable")
        action()
        idle()
    }

    /** Replaces the text of the field whose label, placeholder or content shows [field]. */
    fun type(field: String, value: String, substring: Boolean = false) {
        val node = nodes(merged = true).lastOrNull { node ->
            SemanticsActions.SetText in node.config &&
                labels(node).any { if (substring) it.contains(field) else it == field }
        } ?: throw AssertionError("no text field '$field'; screen shows ${texts()}")
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
