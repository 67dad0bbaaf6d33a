/*
 * Checks the one-time tutorials the running app shows. These are the egg hunt welcome dialog, the
 * radar preview dialog with its tooltip step, tooltip placement near the screen edge, and the
 * temperature hint. Dialogs are read through Robolectric's latest dialog and running steps through
 * the window's locationHelper. Remembered state is read from the JSON that AppOptions writes,
 * which options renders as a string.
 */
package app.tutorial

import android.app.AlertDialog
import android.content.DialogInterface
import app.AppStart
import app.StartScreen
import app.ui.MapLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.ui.Tooltip
import yo.core.options.AppOptions

@RunWith(RobolectricTestRunner::class)
class TutorialsTest {
    /**
     * Writes the options into a fresh map and returns its toString, so checks can match key=value
     * text.
     */
    private fun options(): String = LinkedHashMap<String, Any>().also { AppOptions.writeJson(it) }.toString()

    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theEggHuntWelcomeShowsOnceWhenTheHuntIsOnAndMarksItSeenOnlyWhenAccepted() {
        // Runs twice with a fresh app, first cancelling and then accepting, since only acceptance
        // should mark the welcome as seen.
        for (accept in listOf(false, true)) AppStart().use { app ->
            val eggHunt = app.onGl { app.screen.getEggHunt() }
            // Turning the hunt on brings up the welcome.
            app.onGl { eggHunt.isEnabled = true }
            app.run(1)
            val dialog = latestAlert()
            assertEquals("Try to find 19 eggs we have hidden in YoWindow", shadowOf(dialog).message)
            if (accept) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else dialog.cancel()
            app.run(1)
            assertEquals(accept, eggHunt.progress.isWelcomeSeen())
            // The welcome leaves no tutorial step running either way.
            assertNull(app.window.locationHelper.currentStep())
            // Not again in this run.
            app.onGl { eggHunt.isEnabled = false; eggHunt.isEnabled = true }
            app.run(1)
            assertNull(app.window.locationHelper.currentStep())
        }
    }

    @Test
    fun theRadarPreviewShowsWithTheRadarButtonAndLeadsToItsTooltipWhenAccepted() {
        // Passing radarPreviewShown = false makes the preview due from the start.
        AppStart(radarPreviewShown = false).use { app ->
            val host = app.window.locationHelper
            val screen = app.screen
            // The shipped remote config defaults show the button from the start.
            assertTrue(app.onGl { screen.radarButton.isVisible })
            val dialog = latestAlert()
            assertEquals("Weather map is free now", shadowOf(dialog).title)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            app.run(1)
            // Accepting records unlimitedRadar in the options and starts the radar tooltip step.
            assertTrue(options().contains("unlimitedRadar"))
            assertTrue(host.currentStep() is RadarTutorial)
            val skin = app.onGl { screen.radarButton.getSkin() as AlphaSkin }
            val tooltip = app.onGl { screen.children.firstOrNull { it is Tooltip } as Tooltip? }
            assertEquals("Tap to see the weather map", tooltip!!.getText())
            assertTrue(app.onGl { tooltip.isVisible && skin.isHighlighted() })
            // The tooltip closes after 10 s and the step ends.
            app.run(10)
            assertNull(host.currentStep())
            // When the step ends, the highlight is gone and the tooltip is detached.
            assertFalse(app.onGl { skin.isHighlighted() || tooltip.parent != null })
        }
    }

    @Test
    fun aTooltipIsCentredOnATargetNearTheLeftEdge() {
        AppStart().use { app ->
            val host = app.window.locationHelper
            val screen = app.screen
            // A skinned button less than its width from the screen's left edge.
            val target = app.onGl {
                MapLayer().also {
                    it.label.setText("Target")
                    it.setSkin(AlphaSkin())
                    screen.addChild(it)
                    // Validating first makes the width known before x is set from it.
                    it.validate()
                    it.x = it.width - 1f
                    it.y = 200f
                }
            }
            // A minimal tooltip step that points at the button above with fixed text.
            host.start(object : AbstractTooltipTutorial(host) {
                init { setTooltipText("Here") }
                override fun target(): MapLayer = target
            })
            app.run(1)
            val centres = app.onGl {
                val tip = screen.children.first { it is Tooltip } as Tooltip
                // Compares the tooltip's centre with the target's centre in global coordinates.
                listOf(tip.x + tip.width / 2, target.localToGlobal(target.width / 2, 0f)[0])
            }
            assertEquals(centres[1], centres[0], 1f)
        }
    }

    @Test
    fun theTemperatureHintShowsFromTheStartAndEndsWhenTheInspectorIsTapped() {
        AppStart().use { app ->
            val screen = app.screen
            val hint = "Tap the temperature to reveal weather information"
            // The hint is part of the start screen's description from launch.
            assertTrue(StartScreen.describe(app.activity).contains(hint))
            // The finger points at the temperature on screen.
            assertTrue(app.onGl { app.window.glView.stage.getChildByNameOrNull("finger")?.isVisible == true })
            // Tapping the inspector folder's title bar ends the hint and stores it as done.
            app.tap(app.onGl { screen.getControls().getInspectorFolder().titleBar })
            assertFalse(StartScreen.describe(app.activity).contains(hint))
            assertTrue(options().contains("inspectorTutorialDone=true"))
        }
    }
}
