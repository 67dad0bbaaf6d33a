package app.lightning

import sky.Sky
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import rs.lib.mp.pixi.Renderer
import testutil.TestFiles
import yo.lib.mp.gl.core.YoStage

@RunWith(RobolectricTestRunner::class)
class LighteningBoxTest {
    private val renderer = Renderer(Platform.mainThread)
    private val stage = YoStage(renderer)

    @Test
    fun boltsFlashAfterTheAtlasLoadsAndGoWhenFinished() {
        val sky = Sky()
        val box = LighteningBox(sky)
        stage.addChild(box)
        box.setSize(400f, 200f)
        box.setActive(true)
        val events = sky.events
        val bolt = Bolt("b1", index = 0, column = 0)

        // Before the atlas is asked for, flashes are ignored.
        events.boltFlash.dispatch(BoltEvent("flash", bolt))
        assertEquals(0, box.children.size)

        events.atlasReady.dispatch(BoltEvent("ready", bolt))
        TestFiles.runUntil { box.isAtlasLoaded() }

        events.boltFlash.dispatch(BoltEvent("flash", bolt))
        assertEquals(1, box.children.size)
        val sprite = box.children[0] as BoltSprite
        // Frame lightening_01 is 16 x 64: centred on column 0 of a 400 wide box, scaled to 105% of
        // the box height and raised by 10% of the body height.
        assertEquals(200f - 8f, sprite.x, 0.001f)
        assertEquals(210f / 64f, sprite.scaleX, 0.001f)
        assertEquals(-6.4f, sprite.y, 0.001f)
        assertEquals(64f, box.createBolt(1).body.height, 0.001f)

        events.boltFinish.dispatch(BoltEvent("finish", bolt))
        assertEquals(0, box.children.size)

        // While inactive the box hears no bolts.
        box.setActive(false)
        events.boltFlash.dispatch(BoltEvent("flash", bolt))
        assertEquals(0, box.children.size)
        assertSame(box.loadAtlasTexture(), box.loadAtlasTexture())
        assertFalse(box.loadAtlasTexture().isRunning)
        assertTrue(box.loadAtlasTexture().isSuccess)
    }
}
