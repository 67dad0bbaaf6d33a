package ui

import resource.PathResourceLocator
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask

/**
 * Loads the UI atlas (its .bin layout and .png texture) together with the other UI loads added to
 * it; [atlas] is set when the atlas loaded.
 */
class UiLoadTask(renderer: Renderer, atlasPath: String, texturePath: String) : CompositeTask() {
    private val atlasTask = TextureAtlasLoadTask(renderer, PathResourceLocator(texturePath), PathResourceLocator(atlasPath), 2)

    var atlas: TextureAtlas? = null
        private set

    init {
        name = "UiLoadTask, atlas=$atlasPath"
        add(atlasTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (atlasTask.isSuccess) atlas = atlasTask.atlas
    }

    /**
     * The atlases loaded here go to the stage (the UI atlas) and the window (the tutorial atlas),
     * which keep them after the preload, so a loaded atlas is not disposed with its task.
     */
    override fun doDispose() {
        children.removeAll { it is TextureAtlasLoadTask && it.isSuccess }
        super.doDispose()
    }
}
