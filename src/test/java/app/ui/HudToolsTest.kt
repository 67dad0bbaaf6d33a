/*
 * Checks HUD tools of the running app: the debug panel's buttons, D-pad focus movement with its
 * timeout, and how the HUD colour scheme follows the sun and the landscape. The texts and buttons
 * helpers walk the display tree depth-first. The tests act through AppStart taps and keys and read
 * state inside onGl. Global debug flags are reset in finally blocks because other tests share
 * them.
 */
package app.ui

import android.view.KeyEvent
import app.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.landscape.tasks.AbstractLandscapeTask
import rs.core.MpLogger
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.landscape.LandscapeManifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@RunWith(RobolectricTestRunner::class)
class HudToolsTest {
    /**
     * Collects the text of each visible TextField under d in child order, counting a null text as
     * empty.
     */
    private fun texts(d: DisplayObject, out: MutableList<String> = ArrayList()): List<String> {
        if (d is TextField && d.isVisible) out.add(d.getText() ?: "")
        // Iterates over a copied array, so a change to the children list during the walk does not
        // affect it.
        if (d is DisplayObjectContainer) for (c in d.children.toTypedArray()) texts(c, out)
        return out
    }

    private fun buttons(d: DisplayObject, out: MutableMap<String, MapLayer> = HashMap()): Map<String, MapLayer> {
        // Maps buttons by label text, so a later button with the same label replaces an earlier
        // one.
        if (d is MapLayer) out[d.label.getText() ?: ""] = d
        if (d is DisplayObjectContainer) for (c in d.children.toTypedArray()) buttons(c, out)
        return out
    }

    @Test
    fun theDebugPanelShowsWithTheOptionAndFlagAndItsButtonsToastTogglePlayAndSendKeys() {
        AppStart().use { app ->
            val screen = app.screen
            // No panel exists before the option is turned on.
            assertNull(app.onGl { screen.debugPanelController.panel })
            // The panel needs this flag as well as the option, and both are reset in finally.
            MpLogger.rd = true
            try {
                // Another test may have left the option on; the panel follows its change.
                DebugOptions.isPanelVisible = false
                app.run(1)
                DebugOptions.isPanelVisible = true
                // Keeps running while the panel is missing, bounded by 10.
                app.runWhile(10) { app.onGl { screen.debugPanelController.panel } == null }
                val panel = app.onGl { screen.debugPanelController.panel }
                assertNotNull(panel)
                assertTrue(app.onGl { panel!!.isWorldVisible() })
                val b = app.onGl { buttons(panel!!) }
                // Reads the texts of the stage's toast child, or gives null if there is none.
                val toast = { app.onGl { app.window.glView.stage.children.firstOrNull { it.name == "toast" }?.let { texts(it) } } }
                app.tap(b.getValue("a"))
                // The toast names what each button selected. a gives thunder-01 and d gives
                // thunder-02. Tapping c twice gives thunder-05, and b gives the same number under
                // core.
                assertEquals(listOf("yolib/thunder-01"), toast())
                app.tap(b.getValue("d"))
                assertEquals(listOf("yolib/thunder-02"), toast())
                app.tap(b.getValue("c"))
                app.tap(b.getValue("c"))
                assertEquals(listOf("yolib/thunder-05"), toast())
                app.tap(b.getValue("b"))
                assertEquals(listOf("core/thunder-05"), toast())

                assertTrue(app.onGl { screen.viewport.isPlay })
                // The village's sounds are on while it plays.
                val arena = app.onGl { (screen.landscape as app.scene.VillageLandscape).arena }
                // p pauses play and disables the village's audio, and a second tap restores both.
                app.tap(b.getValue("p"))
                assertFalse(app.onGl { screen.viewport.isPlay })
                assertFalse(app.onGl { arena.audioManager.isEnabled })
                app.tap(b.getValue("p"))
                assertTrue(app.onGl { screen.viewport.isPlay })
                assertTrue(app.onGl { arena.audioManager.isEnabled })

                val keys = ArrayList<String>()
                app.onGl {
                    // A task added to the landscape's root records the keys it receives, showing
                    // that the q and e buttons send their labels as key presses.
                    screen.landscape.rootPart.add(object : AbstractLandscapeTask("keys") {
                        override fun onKeyPressed(key: String): Boolean = keys.add(key)
                    })
                }
                app.tap(b.getValue("q"))
                app.tap(b.getValue("e"))
                assertEquals(listOf("q", "e"), keys)

                // Turning the option off hides the panel after a run.
                DebugOptions.isPanelVisible = false
                app.run(1)
                assertFalse(app.onGl { panel!!.isVisible })
            } finally {
                MpLogger.rd = false
                DebugOptions.isPanelVisible = false
            }
        }
    }

    @Test
    fun dPadKeysShowTheFocusMoveItAmongControlsAndItHidesAfterThirtySeconds() {
        AppStart().use { app ->
            val screen = app.screen
            val focus = app.onGl { screen.stageConfig.getFocusManager() }
            // The current weather panel holds focus at the start.
            val weatherPanel = app.onGl { focus.getFocusedControl() }
            assertEquals("currentWeatherPanel", weatherPanel?.name)
            // The first key only shows the focus.
            app.key(KeyEvent.KEYCODE_DPAD_UP)
            assertTrue(app.onGl { focus.isFocusVisible() })
            assertEquals(weatherPanel, app.onGl { focus.getFocusedControl() })
            // Up leads to the location button of the header over the panel.
            app.key(KeyEvent.KEYCODE_DPAD_UP)
            val location = app.onGl { focus.getFocusedControl() }
            assertEquals("headerLocation", location?.name)
            assertTrue(app.onGl { location!!.isFocused() && !weatherPanel!!.isFocused() })
            // After 20 the focus still shows. 11 more go past the thirty-second limit and it
            // hides.
            app.run(20)
            assertTrue(app.onGl { focus.isFocusVisible() })
            app.run(11)
            assertFalse(app.onGl { focus.isFocusVisible() })
            // Once hidden, a key again only shows the focus and does not move it.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN)
            assertTrue(app.onGl { focus.isFocusVisible() })
            assertEquals(location, app.onGl { focus.getFocusedControl() })
        }
    }

    @Test
    fun theHudColoursFollowTheSunAndAPictureWithoutSkyGetsTheDarkScheme() {
        AppStart().use { app ->
            val screen = app.screen
            val manager = app.onGl { screen.stageConfig }
            val context = app.onGl { screen.viewport.context }
            var ticks = 0
            // Counts the stage config's tick events, which must fire during the hour changes.
            app.onGl { manager.getTickEvent().add { _: Any? -> ticks++ } }
            // The hours from now when the sun is highest and lowest over the location.
            val base = System.currentTimeMillis()
            // Samples the sun's elevation hourly over 24 hours from now to find the hours of
            // highest and lowest sun.
            val elevations = app.onGl {
                (0 until 24).map { h ->
                    context.model.moment.setUtcTime(base + h * 3600_000L)
                    context.model.sun.currentState().position.elevation
                }
            }
            // Moves the moment to hour h, applies it and runs once. It returns a copy of the
            // scheme properties, so later changes do not alter the returned map.
            fun showHour(h: Int): Map<String, Any?> {
                app.onGl { context.model.moment.setUtcTime(base + h * 3600_000L); context.model.moment.apply() }
                app.run(1)
                return app.onGl { HashMap(manager.getProperties()) }
            }
            // The HUD buttons' skins take the scheme's background colour.
            val skinColors = {
                app.onGl {
                    fun skins(d: DisplayObject): List<Int> = (if (d is AlphaSkin) listOf(d.color) else emptyList()) +
                        ((d as? DisplayObjectContainer)?.children?.toTypedArray()?.flatMap { skins(it) } ?: emptyList())
                    skins(screen)
                }
            }
            val day = showHour(elevations.indices.maxBy { elevations[it] })
            // Even at the highest sun, the expected colour depends on whether the elevation stays
            // under the 1.5-degree threshold.
            assertEquals(if (elevations.max() < 1.5) 0x5E40A3 else 0x65548C, day["focusColor"])
            // Some skin on screen must carry the scheme's background colour.
            assertTrue(day["backgroundColor"] in skinColors())
            val night = showHour(elevations.indices.minBy { elevations[it] })
            // Below 1.5 degrees the focus colour darkens (the location may have no night, as near a pole in summer).
            assertEquals(if (elevations.min() < 1.5) 0x5E40A3 else 0x65548C, night["focusColor"])
            assertTrue(night["backgroundColor"] in skinColors())
            assertTrue(ticks >= 2)

            // A photo landscape that does not want the sky gets the dark scheme at any weather.
            app.onGl {
                // Replaces the manifest with a picture whose wantSky is false, which the scheme
                // picks up at the next hour shown.
                screen.landscape.info!!.manifest = LandscapeManifest.readJson(Json.parseToJsonElement(
                    """{"type": "picture", "width": 100, "height": 50, "landscape": {"pivot": {"x": 50, "y": 50}, "wantSky": "false"}}"""
                ).jsonObject)
            }
            val dark = showHour(elevations.indices.maxBy { elevations[it] })
            // The dark scheme gives white text on a background at 0.95 alpha, even at the highest
            // sun.
            assertEquals(0.95f, dark["backgroundAlpha"])
            assertEquals(0xFFFFFF, dark["color"])
        }
    }
}
