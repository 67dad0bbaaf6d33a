/*
 * Builds and keeps the load tasks for the landscape's shared textures: a sky atlas, two sprite
 * trees and six single textures, all children of one composite created on the first read of
 * repoTask. Each child is also kept in its own lateinit field so callers can reach its result.
 * Those fields are set only by that first read, so touching one earlier throws. disposeTextures
 * releases the loaded single textures, disposes each child and finally the composite.
 */
package app.landscape

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.RenderedTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.pixi.TextureTaskFactory

class LandscapeTextureRepo(renderer: Renderer) {
    private val renderer: Renderer

    lateinit var skyAtlasTask: TextureAtlasLoadTask

    lateinit var landscapeShareTask: RenderedTask

    lateinit var aircraftsTask: RenderedTask

    lateinit var overcastTextureTask: TextureTask

    lateinit var starTextureTask: TextureTask

    lateinit var waveTextureTask: TextureTask

    lateinit var rainTextureTask: TextureTask

    lateinit var snowTextureTask: TextureTask

    lateinit var rainbowTextureTask: TextureTask

    /**
     * Lazy, so the nine child tasks are created once, on the first read of repoTask.
     */
    private val textureLoader = lazy { buildTextureRepo(this) }


    init {
        this.renderer = renderer
    }

    val repoTask: CompositeTask
        get() = textureLoader.value

    /**
     * Takes the repo explicitly and writes each created task into its field as well as adding it
     * to the composite, in a fixed order.
     */
    private fun buildTextureRepo(repo: LandscapeTextureRepo): CompositeTask {
        val tasks = CompositeTask()
        tasks.name = "YCoreTextureRepo"

        run {
            // Each path is a folder plus a base name. The atlas and sprite-tree tasks take the
            // base name without an extension, while single textures name their png file.
            val task = TextureAtlasLoadTask(repo.renderer, "landscape/sky" + "/sky", 4)
            tasks.add(task)
            repo.skyAtlasTask = task
        }

        run {
            val task = SpriteTreeDiskLoadTask(repo.renderer, "landscape/share" + "/landscape_share", 4)
            tasks.add(task)
            repo.landscapeShareTask = task
        }

        run {
            val task = SpriteTreeDiskLoadTask(repo.renderer, "landscape/share" + "/aircrafts", 4)
            tasks.add(task)
            repo.aircraftsTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/sky" + "/oc1.png")
            task.setFlags(34)
            tasks.add(task)
            repo.overcastTextureTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/sky" + "/star.png")
            task.setFlags(2)
            tasks.add(task)
            repo.starTextureTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/share" + "/wave.png")
            task.setFlags(4)
            tasks.add(task)
            repo.waveTextureTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/sky" + "/rain.png")
            task.setFlags(2)
            tasks.add(task)
            repo.rainTextureTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/sky" + "/snow.png")
            task.setFlags(2)
            tasks.add(task)
            repo.snowTextureTask = task
        }

        run {
            val task = TextureTaskFactory.createTextureTask(repo.renderer, "landscape/sky" + "/rainbow_gradient.png")
            task.setFlags(4)
            tasks.add(task)
            repo.rainbowTextureTask = task
        }

        return tasks
    }

    fun disposeTextures() {
        // Without full success some textures may be absent and requireTexture would throw, so only
        // textures of successful tasks are released. Reading repoTask here builds the tasks if they
        // were never built.
        val allLoaded = repoTask.isSuccess()
        // The atlas and the two sprite-tree tasks are only disposed; no texture is released for
        // them here.
        skyAtlasTask.dispose()

        // Example: if the composite failed because rain.png did not load, allLoaded is false, so
        // rain's texture is skipped while overcast, star and the other textures that succeeded are
        // still released.
        if (allLoaded || overcastTextureTask.isSuccess()) overcastTextureTask.requireTexture().release()
        overcastTextureTask.dispose()

        if (allLoaded || starTextureTask.isSuccess()) starTextureTask.requireTexture().release()
        starTextureTask.dispose()

        if (allLoaded || waveTextureTask.isSuccess()) waveTextureTask.requireTexture().release()
        waveTextureTask.dispose()

        if (allLoaded || rainTextureTask.isSuccess()) rainTextureTask.requireTexture().release()
        rainTextureTask.dispose()

        if (allLoaded || snowTextureTask.isSuccess()) snowTextureTask.requireTexture().release()
        snowTextureTask.dispose()

        landscapeShareTask.dispose()

        aircraftsTask.dispose()

        if (allLoaded || rainbowTextureTask.isSuccess()) rainbowTextureTask.requireTexture().release()
        rainbowTextureTask.dispose()

        // The composite itself is disposed last, after every child.
        repoTask.dispose()
    }
}
