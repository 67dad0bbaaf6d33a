package landscape

import app.AppStart
import app.town.TownLandscape
import color.ColorUtils
import landscape.walkinghorses.WalkingHorsePart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MovieClip
import timing.Timer
import town.cat.Cat
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class OtherLandscapePartsTest {
    @Test
    fun theTownsWalkingHorsesComeNamedEveryTenToSixtySecondsFollowKeyQAndLeaveInWinter() {
        AppStart().use { app ->
            app.open(NativeLandscapeIds.TOWN)
            val town = app.onGl { app.screen.landscape as TownLandscape }
            fun horses() = app.onGl { town.horses.children.map { it as WalkingHorsePart } }
            // One role's atlas (horse or cow) loads 1 s after the start, and its first horse comes 1 s later.
            app.runWhile(10) { horses().isEmpty() }
            val first = horses().single()
            val cow = first.actor().role == 1
            assertTrue(first.horseName, first.horseName in if (cow) setOf("Marfa") else setOf("Millie", "Franky", "Oilly", "Billy", "Washy"))
            assertTrue(app.onGl { first.actor().parent != null && first.actor().trackStack.current != null })
            // Each role has its clip set: the horse turns in 161 frames, the cow in 283, each on its own pivot.
            val turn = app.onGl { first.actor().trackStack.getChildByNameOrNull("turn") as MovieClip }
            assertEquals(if (cow) 283 else 161, turn.frames.size)
            assertEquals(if (cow) 22.75f else 19.75f, turn.pivotX, 0.01f)
            val walkTimer = town.horses.javaClass.getDeclaredField("walkTimer").apply { isAccessible = true }.get(town.horses) as Timer
            // Horses have two meadows: a second one is due in 10 to 60 s; a cow walks alone.
            assertEquals(!cow, walkTimer.isRunning())
            if (!cow) assertTrue(walkTimer.getDelay() in 10_000L..60_000L)
            app.onGl { town.onDebugKey("q") }
            assertEquals(2, horses().size)
            app.onGl { town.context.season = "winter"; town.context.apply() }
            assertTrue(horses().isEmpty())
            assertTrue(!walkTimer.isRunning())
        }
    }

    @Test
    fun theTownCatTakesItsColoursSitsDownAfterBrowsingAndATapSendsItToItsUpperBound() {
        AppStart().use { app ->
            app.open(NativeLandscapeIds.TOWN)
            val cat = app.onGl { (app.screen.landscape as TownLandscape).cat }
            fun pose() = app.onGl { cat.getController().getCurrentArmature()?.name }
            assertEquals("Profile", pose())
            // The fourth scheme is white without stripes; a pose takes the colours when first made.
            app.onGl { cat.body.setColorIndex(3) }
            // Browsing, the cat walks a while (up to a minute), goes to its lower bound and sits.
            var waited = 0
            while (waited++ < 20 && pose() == "Profile") app.run(5)
            assertTrue(pose(), pose() == "SitUp" || pose() == "SitDown")
            val sitting = app.onGl { cat.getController().getCurrentArmature()!! }
            assertArrayEquals(ColorUtils.colorToTransform(0xEEEEEE), app.onGl { sitting.getSlot("body").displayObject.colorTransform }, 0f)
            assertFalse(app.onGl { sitting.getSlot("stripe").isVisible })
            assertEquals(Cat.wanderStepRange.min * cat.vectorScale, app.onGl { cat.getCurrentX() }, 0.01f)
            // It sits where the view shows it, and a finger's tap there gets it up and sends it walking
            // to the upper bound.
            val at = app.onGl { cat.localToGlobal(0f, -12f) }
            val town = app.onGl { app.screen.landscape }
            assertTrue(at.toList().toString(), at[0] in 0f..town.viewWidth.toFloat() && at[1] in 0f..town.viewHeight.toFloat())
            app.tap(at)
            assertEquals("Profile", pose())
            assertEquals(Cat.wanderStepRange.max * cat.vectorScale, app.onGl { cat.walkTarget }, 0.01f)
            app.run(1)
            assertEquals(1, app.onGl { cat.getDirectionSign() })
            assertTrue(app.onGl { cat.getCurrentX() } > Cat.wanderStepRange.min * cat.vectorScale)
        }
    }
}
