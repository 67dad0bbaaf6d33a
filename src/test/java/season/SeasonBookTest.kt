/*
 * Checks that a sprite-tree season book loads its season content, either downloaded as a zip from
 * a loopback app-data server or read from a local folder. loadLandscape registers a bare landscape
 * for the village id and loads it on a new stage. Each test then sets the season on the
 * landscape's context, attaches a book to a container, and runs the book's preload task until it
 * ends. tearDown undoes the global registration, the server URL and the server, so that no test
 * leaks into the next.
 */
package season

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import appdataserver.LoopbackAppdataServer
import context.LandscapeContext
import context.LandscapeRepository
import core.AppContext
import landscape.LandscapeLoadTaskFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import platform.Platform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import season.book.SpriteTreeSeasonBook
import store.StoreConfig
import testutil.TestFiles
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SeasonBookTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Kept in a field so tearDown can stop the server a test started; it is null when the test
     * uses none.
     */
    private var server: LoopbackAppdataServer? = null

    /**
     * A minimal landscape whose init only creates its controller.
     */
    private class TestLandscape : Landscape() {
        override fun doInit() {
            view = LandscapeController(this)
        }
    }

    /**
     * A SpriteTreeSeasonBook with "season" passed to its constructor and nothing overridden.
     */
    private class TestBook : SpriteTreeSeasonBook("season")

    @After
    fun tearDown() {
        LandscapeRepository.unregister(NativeLandscapeIds.VILLAGE)
        StoreConfig.setServerUrl("appdata", null)
        server?.stop()
    }

    private fun loadLandscape(): Landscape {
        NativeLandscapeInfos.load()
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { TestLandscape() }
        val renderer = Renderer(Platform.mainThread)
        // The stage is created but its reference is not kept.
        YoStage(renderer)
        val context = LandscapeContext(renderer, renderer.dispatcher)
        val task = LandscapeLoadTaskFactory.create(context, NativeLandscapeIds.VILLAGE)
        task.start()
        // One idle of the main looper must finish the load; the next line fails otherwise.
        ShadowLooper.idleMainLooper()
        assertTrue(task.isSuccess)
        return task.landscape
    }

    @Test
    fun aRemoteSeasonIsDownloadedUnpackedAndLoaded() {
        val server = LoopbackAppdataServer().start()
        this.server = server
        // Points the appdata URL at the loopback server so the download goes there; tearDown sets
        // it back to null.
        StoreConfig.setServerUrl("appdata", server.url)
        val landscape = loadLandscape()
        landscape.context.season = "winter"
        val book = TestBook()
        book.landscape = landscape
        // With the season winter and 3, the request becomes /landscape/village/winter_3.zip, as
        // asserted below.
        book.setRemote(landscape, 3)
        val container = DisplayObjectContainer()
        landscape.addChild(container)
        book.attach(container)
        // While nothing is loaded, the stub covers the landscape.
        assertNotNull(container.getChildByName("landscapeStub"))

        val preload = checkNotNull(book.createPreloadTask())
        preload.start()
        TestFiles.runUntil { preload.isFinished }

        assertTrue("${preload.getError()}", preload.isSuccess)
        assertEquals(listOf("/landscape/village/winter_3.zip"), server.requests)
        // The zip is unpacked under the app's files dir, in appdata/landscape/village.
        val dir = File(AppContext.getContext().filesDir, "appdata/landscape/village")
        assertTrue(File(dir, "winter.png").isFile)
        assertTrue(File(dir, "winter.bin").isFile)
        assertEquals("winter", book.seasonId)
        // The tree's root is the content, and its indexed image can be asked for.
        assertEquals("winter", book.contentDob?.name)
        assertNotNull(book.requestDob("ground"))
        book.dispose()
    }

    @Test
    fun aSeasonWithoutFilesFallsBackToSummer() {
        val landscape = loadLandscape()
        // The folder written below holds only summer files, none for autumn.
        landscape.context.season = "autumn"
        val dir = folder.newFolder("seasons")
        TestFiles.png(File(dir, "summer.png"), 16, 8)
        TestFiles.treeBin(
            File(dir, "summer.bin"),
            TestFiles.Node("summer", children = listOf(TestFiles.Node("tree", "image", x = 1f, y = 1f, region = floatArrayOf(0f, 0f, 16f, 8f), indexed = true))),
        )
        val book = TestBook()
        book.landscape = landscape
        // A local folder takes the place of the server here; no server URL is set.
        book.setSeasonDirPath(dir.path)
        val container = DisplayObjectContainer()
        // Unlike in the remote test, this container is not added to the landscape.
        book.attach(container)

        val preload = checkNotNull(book.createPreloadTask())
        preload.start()
        TestFiles.runUntil { preload.isFinished }

        assertTrue("${preload.getError()}", preload.isSuccess)
        // The autumn season shows the summer tree.
        assertEquals("autumn", book.seasonId)
        assertEquals("summer", book.contentDob?.name)
        assertNotNull(book.requestDob("tree"))
        book.dispose()
    }
}
