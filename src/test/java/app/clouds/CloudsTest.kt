/*
 * Robolectric tests of the cumulus cloud path and of RandomSequence. Each test instance builds one
 * renderer, stage and landscape context. The cloud test loads a real atlas region, places a
 * ScenePart in a CumulusBox and lets a CloudController load the spawner's atlas and attach a
 * sprite. It then checks that a part keeps a single sprite, that disposing the sprite frees the
 * part, and that disposing the controller drops the atlas.
 */
package app.clouds

import context.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import random.RandomSequence
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureImage
import testutil.TestFiles
import yo.lib.mp.gl.core.YoStage

@RunWith(RobolectricTestRunner::class)
class CloudsTest {
    private val renderer = Renderer(Platform.mainThread)
    private val stage = YoStage(renderer)
    private val context = LandscapeContext(renderer, renderer.dispatcher)

    private fun cloudImage(): TextureImage {
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 1)
        task.start()
        // The atlas loads as a task, so the test waits for it before reading the region.
        TestFiles.runUntil { task.isFinished }
        return TextureImage(task.requireAtlas().requireRegion("amelie_01"))
    }

    @Test
    fun aRequestLoadsTheAtlasThenShowsASpriteOverAVisibleCloud() {
        val box = CumulusBox(context)
        stage.addChild(box)
        val parts = box.getSceneParts()
        parts.setSize(1000f, 500f)
        val image = cloudImage()
        val part = ScenePart(image, 5f)
        part.x = 100f
        part.y = 100f
        parts.addPart(part)

        val controller = CloudController(box)
        controller.requestUpdate()
        // The sprite is attached only once the spawner has its atlas, so the test waits for it.
        TestFiles.runUntil { part.getCloudSprite() != null }

        val sprite = checkNotNull(part.getCloudSprite())
        assertNotNull(parts.getCloudSpawner().getAtlas())
        assertSame(part, sprite.parent)
        // The clip starts hidden and is stretched to the 32 x 16 cloud image.
        assertEquals(1f, Math.abs(sprite.scaleX), 0.001f)
        assertEquals(1f, sprite.scaleY, 0.001f)

        // A part holding a sprite gets no second one.
        parts.getCloudSpawner().showCloud(part, 0)
        assertSame(sprite, part.getCloudSprite())

        // Disposing the sprite frees the part.
        sprite.dispose()
        assertNull(part.getCloudSprite())

        controller.dispose()
        assertNull(parts.getCloudSpawner().getAtlas())
    }

    @Test
    fun aRandomSequenceRepeatsNoneOfItsLastNumbers() {
        // Values lie in 0 until 5, and none equals any of the 3 before it. The loop checks every
        // value from the fourth on; for example, value 3 is checked against values 0 to 2.
        val seq = RandomSequence(5, 3)
        val values = (0 until 50).map { seq.next() }
        assertTrue(values.all { it in 0 until 5 })
        for (i in 3 until values.size) {
            val recent = values.subList(i - 3, i)
            assertTrue("repeat at $i: $values", values[i] !in recent)
        }
    }
}
