/*
 * Checks that the colour theme stored under "theme" in the "appearance" preferences applies at
 * start, and that a choice in Settings repaints the window at once and is saved. A second test
 * checks that the offline map style takes its background, water and road colours from the light or
 * dark palette, each pair different. Colours are compared by reading a drawn pixel back and by
 * parsing the style's layers.
 */
package com.galvitra.ui.theme

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import com.galvitra.AppDriver
import com.galvitra.data.maps.OfflineMap
import com.galvitra.data.maps.PmTilesHeader
import com.galvitra.domain.model.MapAppearance
import com.galvitra.ui.map.navigationMapPalette
import com.galvitra.ui.map.offlineMapStyle
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    /**
     * A getter, so each read fetches the preferences afresh.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("appearance", Context.MODE_PRIVATE)

    /** The colour of the app's background surface, at the left edge halfway down the window. */
    private fun backgroundPixel(activity: Activity): Int {
        val view = activity.window.decorView
        // createBitmap throws for a zero width or height, so the window must be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(2, view.height / 2)
    }

    @Test
    fun savedThemeAppliesAtStartAndAChoiceIsSavedAndAppliedAtOnce() {
        // commit writes synchronously, so the value is in place before the activity reads it.
        prefs.edit().putString("theme", "cyber").commit()
        val activity = AppDriver.start()
        assertEquals(CyberPalette.scheme.background.toArgb(), backgroundPixel(activity))

        AppDriver.waitForText("Settings")
        AppDriver.click("Settings")
        AppDriver.click("Soft")
        // Checked with no wait since the theme must show at once, whereas the save may land later,
        // and the Soft choice is stored as "standard".
        assertEquals(SoftPalette.scheme.background.toArgb(), backgroundPixel(activity))
        AppDriver.waitUntil("the theme to be saved") { prefs.getString("theme", null) == "standard" }
    }

    @Test
    fun mapStyleCarriesTheLightAndDarkPaletteColours() {
        val map = OfflineMap(
            File("area.pmtiles"), "area", PmTilesHeader(0, 0, 0, 1, 0, 14, 9.0, 45.0, 10.0, 46.0),
            setOf("water", "roads"), ""
        )
        fun colours(appearance: MapAppearance): Map<String, String> {
            val layers = JSONObject(offlineMapStyle(map, navigationMapPalette(appearance))).getJSONArray("layers")
            // Maps each layer id to its first paint value whose key ends in -color, so a layer
            // without such a key makes this throw.
            return (0 until layers.length()).map(layers::getJSONObject).associate { layer ->
                val paint = layer.getJSONObject("paint")
                layer.getString("id") to paint.getString(paint.keys().asSequence().first { it.endsWith("-color") })
            }
        }
        val light = colours(MapAppearance.LIGHT)
        val dark = colours(MapAppearance.DARK)
        for (appearance in MapAppearance.entries) {
            val palette = navigationMapPalette(appearance)
            val layers = if (appearance == MapAppearance.LIGHT) light else dark
            assertEquals(palette.background, layers["background"])
            assertEquals(palette.water, layers["water-fill"])
            assertEquals(palette.roads, layers["roads-surface"])
            assertEquals(palette.majorRoads, layers["roads-main-surface"])
        }
        for (id in listOf("background", "water-fill", "roads-surface", "roads-main-surface")) {
            assertNotEquals(id, light[id], dark[id])
        }
    }
}
