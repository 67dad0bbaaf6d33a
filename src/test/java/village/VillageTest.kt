/*
 * Tests the Village as the start's landscape: its actors and its foreground switch, its horizon,
 * relaunching actors after time away, and the actions panel with a paid action unlocked by a
 * rewarded video. Each test starts an AppStart and reads state on the GL thread through onGl.
 * openActions selects the Village and opens the panel, and find then looks up action buttons by
 * name in the panel's tree. The time-away test backdates lastActiveTime by reflection between a
 * viewport stop and start.
 */
package village

import app.AppStart
import app.landscape.tasks.Landscape
import app.scene.VillageLandscape
import grandpa.LeaveHomeScript
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import landscape.actions.PaidActionButton
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.robolectric.shadows.ShadowAlertDialog
import time.TimeUtils
import yo.lib.mp.model.ad.RewardedVideoAd
import yo.lib.mp.model.ad.RewardedVideoResult
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script
import yo.lib.mp.model.landscape.NativeLandscapeIds
import village.tractor.TrailerScript

@RunWith(RobolectricTestRunner::class)
class VillageTest {
    @Test
    fun theVillageIsTheStartsLandscapeWithItsActorsAndFollowsItsForegroundKey() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            // Only the arena container's direct children are named here; nested objects are not
            // searched.
            val names = app.onGl { village.arena.container.children.map { it.name } }
            for (actor in listOf("grandpa", "grandma", "dog", "cat", "cat2", "cow", "pig", "tractor", "santa", "moroz")) {
                assertTrue(actor, actor in names)
            }
            assertTrue(app.onGl { village.foreground.isEnabled() })
            app.onGl {
                val info = village.requireInfo()
                // The "custom" attribute carries show_foreground as the string "false". Applying
                // the info must turn the foreground off.
                info.setAttribute("custom", buildJsonObject { put("show_foreground", JsonPrimitive("false")) })
                info.apply()
            }
            assertFalse(app.onGl { village.foreground.isEnabled() })
        }
    }

    @Test
    fun theShownVillageHasItsHorizonAt760VectorUnits() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val view = app.onGl { village.getController() }
            // The horizon is 760 vector units: with a vector scale of 0.5, horizonY must be 380
            // within 0.01.
            assertEquals(760f * app.onGl { view.getVectorScale() }, app.onGl { view.getProjector().horizonY }, 0.01f)
        }
    }

    @Test
    fun theArenaRelaunchesItsActorsOnlyAfterMoreThanFiveMinutesAway() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            // The window stops and starts the landscape's nest (YoWindow's content stop and start).
            fun awayFor(ms: Long): Script? {
                // Running and then cancelling LeaveHomeScript leaves grandpa in a known state
                // before the pause.
                app.onGl { grandpa.runScript(LeaveHomeScript()); grandpa.script?.cancel() }
                app.onGl {
                    app.screen.viewport.stop()
                    // The clock can't be moved on, so the pause is dated back instead.
                    val field = Landscape::class.java.getDeclaredField("lastActiveTime").apply { isAccessible = true }
                    // Moving lastActiveTime back by ms makes the start see an absence of that
                    // length.
                    field.setLong(village, village.lastActiveTime - ms)
                    app.screen.viewport.start()
                }
                // Waits up to 5 seconds for grandpa to get a script, then returns it.
                app.runWhile(5) { app.onGl { grandpa.script } == null }
                return app.onGl { grandpa.script }
            }
            // A short absence leaves the actors as they were; a long one starts grandpa's intro anew.
            assertFalse(awayFor(60_000L) is LeaveHomeScript)
            assertTrue(awayFor(6 * 60_000L) is LeaveHomeScript)
        }
    }

    /**
     * Selects the Village landscape, whose manifest declares the actions, and opens its actions
     * panel from the HUD's button.
     */
    private fun AppStart.openActions(): Pair<VillageLandscape, DisplayObject> {
        open(NativeLandscapeIds.VILLAGE2)
        tap(screen.landscapeActionGameButton)
        // The panel is read off the screen after the tap, and the landscape cast throws if Village
        // did not open.
        return onGl { screen.landscape as VillageLandscape } to screen.landscapeActionsPanel
    }

    /**
     * Depth-first search that returns the first object with the name, or null if none has it.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { find(it, name) }

    @Test
    fun aPickInTheActionsPanelRunsItsScene() {
        AppStart().use { app ->
            // The start's Classic village declares no actions: the HUD shows no button for them.
            assertFalse(app.onGl { app.screen.landscapeActionGameButton.isVisible })
            val (village, panel) = app.openActions()
            assertTrue(app.onGl { panel.isVisible })
            // The cast fails if the "tractor" entry is not a PaidActionButton.
            val button = app.onGl { find(panel, "tractor") as PaidActionButton }
            app.tap(button)
            app.run(1)
            assertTrue(app.onGl { village.arena.tractor.script } is TrailerScript)
        }
    }

    @Test
    fun aPaidActionIsLockedForAFreeLicenceAndUnlocksForTwelveHoursAfterARewardedVideo() {
        AppStart().use { app ->
            val (village, panel) = app.openActions()
            // A selected witch button stands for the locked state.
            fun witchLocked() = app.onGl { (find(panel, "witch") as PaidActionButton).isSelected }
            // The flight held now must differ from the witch's script after the unlock.
            val flight = app.onGl { village.arena.witch.script }
            // The offer's video: none to be had, then one watched to its end.
            for (answer in intArrayOf(RewardedVideoResult.FAILED, RewardedVideoResult.REWARDED)) {
                // The top of each round checks the lock. After the FAILED answer the action is
                // still locked; only the REWARDED answer unlocks it.
                assertTrue(witchLocked())
                RewardedVideoAd.setAnswerForTest(answer)
                app.tap(app.onGl { find(panel, "witch") as PaidActionButton })
                // Confirms the offer dialog so that the video answer set above is used.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                app.run(1)
            }
            assertFalse(witchLocked())
            assertNotSame(flight, app.onGl { village.arena.witch.script })
            // Twelve hours on, the action is locked again at the landscape's next minute tick.
            app.onGl {
                // An unlock time 13 hours back is past the twelve-hour window.
                village.requireInfo().setAttribute("action_witch_unlockedTimestamp", JsonPrimitive(TimeUtils.now() - 13 * 3600_000L))
            }
            // Sixty-one seconds makes sure at least one minute tick falls in the run.
            app.run(61)
            assertTrue(witchLocked())
        }
    }
}
