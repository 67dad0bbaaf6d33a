/*
 * Builds a small New Year landscape on disk: a summer image plus a summer tree with garland, clock
 * and a house of windows, doors and parts. It loads the landscape through the load task under the
 * VILLAGE id and attaches it to a nest. The checks cover where the season book places the tree and
 * which windows the nine rooms light at noon and at 21:00. They also cover where the doors stand
 * and in what order they are drawn. The repository entry is removed after each test, so the
 * override does not reach other tests.
 */
package app.newyear

import context.LandscapeContext
import context.LandscapeRepository
import landscape.LandscapeLoadTaskFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import rs.lib.mp.pixi.Renderer
import testutil.TestFiles
import testutil.TestFiles.Node
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewYearLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        LandscapeRepository.unregister(NativeLandscapeIds.VILLAGE)
    }

    /**
     * Every clip shares one 4 by 4 region at (1, 1); only the names differ, so the checks rely on
     * names alone.
     */
    private fun image(name: String) = Node(name, "image", x = 1f, y = 1f, region = floatArrayOf(0f, 0f, 4f, 4f))

    @Test
    fun itShowsItsSeasonBookWithTheHouseWindowsLitByTheirRoomsAndItsDoors() {
        // Nothing in the program names a landscape id for it: the test registers it for the default.
        val dir = folder.newFolder("newyear")
        TestFiles.png(File(dir, "summer.png"), 16, 8)
        // The house holds body, rooms_light with windows w1 to w16, two doors, and part1 to part6,
        // in that order.
        val house = Node("house", children = listOf(
            image("body"),
            Node("rooms_light", children = (1..16).map { image("w$it") }),
            image("door1"),
            image("door2"),
        ) + (1..6).map { image("part$it") })
        // Writes the node tree next to the png, in the folder passed to NewYearLandscape.
        TestFiles.treeBin(File(dir, "summer.bin"), Node("summer", children = listOf(image("garland"), image("clock"), house)))
        NativeLandscapeInfos.load()
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { NewYearLandscape(dir.path) }
        val renderer = Renderer(Platform.mainThread)
        val stage = YoStage(renderer)
        val context = LandscapeContext(renderer, renderer.dispatcher)
        val task = LandscapeLoadTaskFactory.create(context, NativeLandscapeIds.VILLAGE)
        task.start()
        // The load reads files, so the test polls until the task finishes instead of draining the
        // looper once.
        TestFiles.runUntil { task.isFinished }
        assertTrue("${task.getError()}", task.isSuccess)
        val landscape = task.landscape as NewYearLandscape
        val nest = LandscapeNest(context)
        stage.addChild(nest)
        nest.setLandscape(landscape)
        nest.start()

        // The season book shows the summer tree, and the parts find their clips in it.
        val content = checkNotNull(landscape.getViewPart().getContainer().getChildByNameOrNullRecursive("summer"))
        // The book stands at (228, 6) of the landscape's 310 units.
        assertEquals(228f * landscape.pixelWidth / 310f, content.parent!!.x, 0.01f)
        val garland = landscape.getViewPart().getContainer().getChildByNameOrNullRecursive("garland")!!
        assertFalse("the garland hangs in winter only", garland.isVisible)

        // Nine rooms light the sixteen windows, a room's links with it.
        val layout = landscape.vm().layout()
        assertEquals(9, layout.rooms.size)
        // Maps each window that shares a room to the window naming that room; unlisted windows
        // name their own. That gives 16 − 7 = 9 rooms.
        val owners = mapOf("w2" to "w1", "w6" to "w5", "w8" to "w7", "w9" to "w7", "w11" to "w10", "w13" to "w12", "w16" to "w15")
        val windows = checkNotNull(layout.roomsLayer)
        // Asserts that each window is visible exactly when its room is on, and returns the number
        // of lit windows.
        fun checkWindows(): Int {
            var lit = 0
            for (i in 1..16) {
                val room = layout.getRoom(owners["w$i"] ?: "w$i")
                assertEquals("w$i", room.layout.isOn, windows.getChildByName("w$i").isVisible)
                if (room.layout.isOn) lit++
            }
            return lit
        }
        fun setHour(hour: Float) {
            // Puts the moment at the given hour of UTC day zero (3,600,000 ms per hour) and
            // applies it, so the rooms recompute.
            context.moment.setUtcTime((hour * 3_600_000L).toLong())
            context.moment.apply()
        }
        setHour(12f)
        assertEquals(0, checkWindows())
        // Late in the evening the rooms that are still awake are lit.
        setHour(21f)
        assertTrue(checkWindows() > 0)

        // The doors stand where the landscape put them, in their render order, on their swing.
        val parts = layout.getContainer()
        val door1 = parts.getChildByName("door1")
        // Door positions are in landscape units, multiplied by landscape.scale().
        assertEquals(552 * landscape.scale(), door1.x, 0.01f)
        assertEquals(1030 * landscape.scale(), door1.y, 0.01f)
        assertNotNull(door1.customTransform)
        // The indexes in the parts container give the render order: door2 is drawn before door1.
        assertEquals(8, parts.children.indexOf(door1))
        assertEquals(4, parts.children.indexOf(parts.getChildByName("door2")))
    }
}
