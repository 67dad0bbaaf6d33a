/*
 * Loads a sprite tree from two sibling assets: path plus ".png" for the texture and path plus
 * ".bin" for the display tree. Both are loaded as child tasks, and a SpriteTree is built into
 * stage when the whole task succeeds.
 */
package rs.lib.mp.pixi

import asset.AssetPath
import fb.FbDisplayObject
import fb.FbLoadTask
import fb.FbLoader
import logging.AppLogger
import rs.core.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: Renderer, private val path: String, private val loadFlags: Int) : SpriteTreeLoadTask(renderer) {
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbLoadTask
    private var dobTree: FbDisplayObject? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A task cancelled in doInit never created its child tasks, so their lateinit fields must
        // not be read.
        if (!this.isStarted) return

        if (this.isSuccess) {
            // Success with no tree result is treated as impossible and throws after logging the
            // task states.
            if (this.dobTreeTask.getResult() == null) {
                AppLogger.putString("dobTreeTask.error", this.dobTreeTask.error.toString())
                AppLogger.putBoolean("dobTreeTask.isCancelled", this.dobTreeTask.isCancelled)
                AppLogger.putBoolean("isCancelled", this.isCancelled)
                kotlin.error("fbObject is null, while SpriteTreeDiskLoadTask is successful")
            }
            else {
                this.dobTree = this.dobTreeTask.getResult() as FbDisplayObject
            }

            val baseTexture = this.textureLoadTask.getTexture()
            // The texture is keyed by the asset path before the tree takes it.
            baseTexture.setKey(path)

            this.stage = SpriteTree(baseTexture, this.dobTree!!)
        }
        else if (this::textureLoadTask.isInitialized) {
            this.textureLoadTask.getTexture().dispose()
        }
    }

    override fun doInit() {
        if (this.renderer.isDisposed) {
            this.cancel()
            return
        }

        this.textureLoadTask = TaskFactory.createTextureLoadTask(renderer, AssetPath(this.path + ".png"))
        this.textureLoadTask.setLoadFlags(this.loadFlags)
        this.textureLoadTask.setRenderReady(this.isReady())
        this.add(this.textureLoadTask)

        this.dobTreeTask = FbLoader.load(AssetPath(this.path + ".bin"), "FbDisplayObject")
        this.add(this.dobTreeTask)
    }

    override fun toString(): String {
        return super.toString() + ", path=" + this.path
    }
}
