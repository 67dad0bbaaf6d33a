package app.actions

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import rs.lib.mp.pixi.TextureAtlasLoadTask

/**
 * Keeps the arena given at construction; getBaseArena returns that reference.
 */
abstract class ArenaBase(baseArena: Arena) : Landscape() {
    private val baseArena = baseArena
    fun getBaseArena(): Arena = baseArena

    fun getController(): LandscapeController = view

    fun setController(value: LandscapeController) {
        view = value
    }

    /**
     * The landscape's folder under the assets.
     */
    fun getPath(): String = checkNotNull(localPath) { "Landscape has no path" }

    /**
     * The load of the landscape's UI atlas, which [getRenderContext] reads.
     */
    fun setUiAtlasTask(task: TextureAtlasLoadTask) {
        displayRoot = task
    }

    fun getLoadTask(): TextureAtlasLoadTask? = displayRoot

    /**
     * Called when the landscape has detached.
     */
    protected open fun onDetach() {
    }

    override fun onDetachEnd() {
        onDetach()
    }
}
