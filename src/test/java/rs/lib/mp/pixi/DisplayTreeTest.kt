/*
 * Exercises the display tree: containers holding quads and plain objects, lookups by name, hit
 * tests through a scaled parent, reordering children, colour transforms and disposal. The stage()
 * and quad() helpers build the pieces for the tree tests, which run without a frame loop. The last
 * test instead starts the whole app with the debug panel on and checks that the village renderer's
 * clock moves on.
 */
package rs.lib.mp.pixi

import app.AppStart
import app.scene.VillageLandscape
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import rs.core.MpLogger
import yo.lib.mp.model.options.DebugOptions

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    /**
     * Stage is instantiated through an empty anonymous subclass, with a renderer on the platform's
     * main thread.
     */
    private fun stage() = object : Stage(Renderer(Platform.mainThread)) {}

    /**
     * A quad 10 high and w wide at x; y is left unset.
     */
    private fun quad(name: String, x: Float, w: Float) = Quad().apply {
        this.name = name
        this.x = x
        width = w
        height = 10f
    }

    @Test
    fun addsFindsHitTestsAndRemovesChildren() {
        val stage = stage()
        val panel = DisplayObjectContainer().apply { name = "panel"; x = 100f; scale = 2f }
        val a = quad("a", 0f, 10f)
        val b = quad("b", 20f, 10f)
        panel.addChild(a)
        panel.addChild(b)
        stage.addChild(panel)

        // The panel joined the stage after its children, yet b still gets the stage.
        assertSame(stage, b.stage)
        assertSame(b, panel.getChildByName("b"))
        assertSame(a, stage.getChildByNameOrNullRecursive("a"))
        // Indexes follow insertion order: a is 0 and b is 1.
        assertEquals(1, panel.getChildIndexByName("b"))
        // b spans x 20..30 in the panel, which is at 100 with scale 2: 140..160 on stage.
        assertTrue(b.globalHitTest(150f, 5f))
        // 125 falls between a's span on stage, 100..120, and b's span, 140..160.
        assertFalse(b.globalHitTest(125f, 5f))
        // b's height of 10, scaled by 2, covers y 0..20 on stage, so (150, 15) hits b through the
        // stage.
        assertTrue(stage.globalHitTest(150f, 15f))
        b.isVisible = false
        // A hidden child no longer counts in its ancestors' hit tests.
        assertFalse(stage.globalHitTest(150f, 15f))

        panel.removeChild(a)
        assertNull(a.parent)
        // Removal clears the stage link as well as the parent link.
        assertNull(a.stage)
        assertNull(panel.getChildByNameOrNull("a"))
        // Disposing a child also takes it out of its parent, which leaves panel empty.
        b.dispose()
        assertTrue(panel.children.isEmpty())
    }

    @Test
    fun reAddingMovesAChildToTheEnd() {
        val c = DisplayObjectContainer()
        val a = quad("a", 0f, 1f)
        val b = quad("b", 0f, 1f)
        c.addChild(a)
        c.addChild(b)
        // Adding a child the container already holds moves it; it is not listed twice.
        c.addChild(a)
        assertEquals(listOf(b, a), c.children)
        c.addChildAt(a, 0)
        assertEquals(listOf(a, b), c.children)
        // Moving it to the last index puts it at the end.
        c.addChildAt(a, c.children.size)
        assertEquals(listOf(b, a), c.children)
    }

    @Test
    fun aChildTintedInATintedParentLeavesTheParentAndItsSiblingsAlone() {
        val panel = DisplayObjectContainer().apply { setColor(0xff0000) }
        val a = DisplayObject()
        val b = DisplayObject()
        panel.addChild(a)
        panel.addChild(b)
        // A copy is taken so that a change made in place to b's array would still show against it.
        val before = checkNotNull(b.compositeColorTransform).copyOf()
        // requestColorTransform gives a a writable transform of its own; only a's transform is
        // changed and applied here.
        a.requestColorTransform()[4] = 0.5f
        a.applyColorTransform()
        // Neither the parent's own transform nor the sibling's composite may differ from the copy.
        assertArrayEquals(before, panel.colorTransform, 0f)
        assertArrayEquals(before, b.compositeColorTransform, 0f)
    }

    @Test(expected = IllegalStateException::class)
    fun removingAStrangerFails() {
        // A child that was never added to this container is rejected.
        DisplayObjectContainer().removeChild(Quad())
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun addChildAtChecksTheIndex() {
        // An empty container accepts only index 0, so index 1 throws.
        DisplayObjectContainer().addChildAt(Quad(), 1)
    }

    @Test
    fun disposingAContainerDisposesItsChildren() {
        val c = DisplayObjectContainer()
        val a = Quad()
        c.addChild(a)
        c.dispose()
        assertTrue(a.isDisposed())
        assertTrue(c.children.isEmpty())
    }

    @Test
    fun theVillageRunsInADeveloperBuildWithTheDebugPanel() {
        // Both flags are global, so the finally block resets them for the tests that follow.
        MpLogger.rd = true
        DebugOptions.isPanelVisible = true
        try {
            AppStart().use { app ->
                val panel = { app.onGl { app.screen.debugPanelController.panel } }
                // The panel appears some time after the start, so runWhile polls until it exists.
                app.runWhile(10) { panel() == null }
                assertTrue(app.onGl { app.screen.debugPanelController.panel!!.isWorldVisible() })
                // The village draws its frames on: its renderer's clock goes on.
                val village = app.onGl { app.screen.landscape as VillageLandscape }
                // The time is read through onGl, like every other read of the scene in this test.
                val time = { app.onGl { village.context.renderer.ticker.time } }
                val before = time()
                app.run(2)
                assertTrue(time() > before)
            }
        } finally {
            MpLogger.rd = false
            DebugOptions.isPanelVisible = false
        }
    }
}
