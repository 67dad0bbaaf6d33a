/*
 * Loads texture atlases and sprite trees from files that TestFiles writes into a temporary folder.
 * Each load test writes a png and a flatbuffer .bin with the same base name and passes the base
 * path, without extension, to the task. It then starts the task and polls the main looper with
 * TestFiles.runUntil until the task finishes. The assertions read frames, regions and display
 * objects out of the loaded result.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import testutil.TestFiles
import testutil.TestFiles.Node
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TextureLoadTest {
    /**
     * A fresh folder for each test keeps the ui and tree files of different tests apart.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val renderer = Renderer(Platform.mainThread)

    private fun path(name: String) = File(folder.root, name).path

    @Test
    fun loadsAnAtlasAndLooksUpFramesByName() {
        TestFiles.png(File(path("ui.png")), 64, 32)
        // The third frame's width and height are not numbers, which is the case asserted below.
        TestFiles.atlasBin(
            File(path("ui.bin")),
            listOf(listOf("icon_b", "32", "0", "16", "16"), listOf("icon_a", "0", "0", "32", "32"), listOf("bar", "48", "0", "x", ""))
        )
        // The path has no extension: the task reads ui.png and ui.bin by this base name, as the
        // failing test without ui.bin shows.
        val task = TextureAtlasLoadTask(renderer, path("ui"), 1)
        task.start()
        TestFiles.runUntil { task.isFinished }

        assertTrue(task.isSuccess)
        val atlas = task.requireAtlas()
        assertEquals(64f, atlas.texture.width())
        assertEquals(StationItem(32f, 0f, 16f, 16f), atlas.requireRegion("icon_b").frame)
        // Text that is not a whole number reads as 0.
        assertEquals(StationItem(48f, 0f, 0f, 0f), atlas.getFrame("bar"))
        // Names matching the prefix come back sorted, not in file order: icon_b was written first.
        assertEquals(listOf("icon_a", "icon_b"), atlas.listFrameNames("icon"))
        assertNull(atlas.findImage("missing"))
        assertTrue(atlas.texture.atlas.containsTexture(atlas.texture))
    }

    @Test
    fun aMissingAtlasFileFailsTheTask() {
        // Only the png exists, so the missing ui.bin fails the task and leaves atlas null.
        TestFiles.png(File(path("ui.png")), 8, 8)
        val task = TextureAtlasLoadTask(renderer, path("ui"), 1)
        task.start()
        TestFiles.runUntil { task.isFinished }
        assertNotNull(task.getError())
        assertNull(task.atlas)
    }

    @Test
    fun anAtlasTaskDisposedBeforeItStartsLetsGo() {
        // No files exist; disposing before start must still mark the task disposed.
        val task = TextureAtlasLoadTask(renderer, path("ui"), 1)
        task.dispose()
        assertTrue(task.isDisposed)
    }

    @Test
    fun loadsASpriteTreeFromDisk() {
        TestFiles.png(File(path("tree.png")), 100, 50)
        // The region gives left, top, right and bottom: 10, 0, 30, 20 becomes the frame x 10, y 0,
        // width 20, height 20, and cloud's 0, 20, 40, 50 becomes 0, 20, 40, 30.
        val sun = Node("sun", "image", x = 5f, y = 6f, region = floatArrayOf(10f, 0f, 30f, 20f))
        val cloud = Node("cloud", "image", region = floatArrayOf(0f, 20f, 40f, 50f), indexed = true)
        TestFiles.treeBin(File(path("tree.bin")), Node("root", children = listOf(Node("sky", children = listOf(sun, cloud)))))
        val task = SpriteTreeDiskLoadTask(renderer, path("tree"), 0)
        task.start()
        TestFiles.runUntil { task.isFinished }

        assertTrue(task.isSuccess)
        val tree = task.getStage()
        // The root holds sky, and sky holds the image that is not indexed.
        val sky = checkNotNull(tree.getRoot()).getChildByName("sky") as DisplayObjectContainer
        val image = sky.getChildByName("sun") as TextureImage
        assertEquals(5f, image.x)
        assertEquals(StationItem(10f, 0f, 20f, 20f), image.requireRegion().frame)
        // An indexed node is left out of the tree and built by its key.
        assertNull(sky.getChildByNameOrNull("cloud"))
        assertEquals(StationItem(0f, 20f, 40f, 30f), tree.getTextureForKey("cloud").frame)
        // findDisplayObjectOrNull returns null for sun, even though sun sits under sky.
        assertNull(tree.findDisplayObjectOrNull("sun"))
    }
}
