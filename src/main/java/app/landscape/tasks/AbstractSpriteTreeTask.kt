package app.landscape.tasks

import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

/**
 * Abstract task which loads sprite tree from disk and attaches sprite into the container as child.
 */
abstract class SpriteTreeDiskAttachTask(private val filePath: String, name: String, id: String) : LoadLandscapeTask(name, id) {
    var scale = 1f
    protected var sprite: DisplayObjectContainer? = null

    /**
     * Holds the last readiness seen by updateAttachment, not whether the tree finished loading;
     * dispose detaches only while it is true.
     */
    private var loaded = false
    private fun onLoadFinished() {
        // Attaching twice is rejected, so every path that calls this must first see sprite as null
        // and isReady() as true.
        if (sprite != null) throw IllegalArgumentException("Failed requirement.")
        if (!isReady()) throw IllegalArgumentException("Failed requirement.")
        sprite = createSprite(requireLoadedSpriteTree())
        container.addChild(sprite!!)
        onSpriteAttached()
    }

    init {
        setLoadRequired(true)
    }

    private val finishListener = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled load, a detached task or a not-ready state skips attaching here;
            // startLoadingOrAttach attaches later, once readiness turns true.
            if (!event.task.isCancelled && event.task.getError() == null && isAttached && isReady()) this@SpriteTreeDiskAttachTask.onLoadFinished()
        }
    }

    override fun createLoadTask() : Task {
        val result: Task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        result.onFinishCallback = finishListener
        return result
    }

    protected abstract fun onSpriteAttached()

    protected abstract fun onSpriteDetaching()

    override fun onDisposeTask() {
        if(loaded) {
            loaded = false
            detachSprite()
        }
    }

    private fun detachSprite() {
        val landscapeSprite = sprite ?: return
        onSpriteDetaching()
        // A sprite that lost its parent before detaching throws here instead of being silently
        // dropped.
        val parent = landscapeSprite.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(landscapeSprite)
        sprite = null
    }

    private fun requireLoadedSpriteTree(): SpriteTree {
        return getLoadedSpriteTree() ?: throw IllegalStateException("Required value was null.")
    }

    protected fun getLoadedSpriteTree(): SpriteTree? {
        // The cast holds because createLoadTask always returns a SpriteTreeDiskLoadTask.
        val task = loadTask as SpriteTreeLoadTask
        return task.stage
    }

    /**
     * Called when both loading is done and [isReady] returns true.
     *
     * Create sprite (and all related display objects) here. Do not add it to stage.
     *
     */
    protected abstract fun createSprite(tree: SpriteTree): DisplayObjectContainer

    /**
     * Check if all requirements are met for creating sprite.
     * The isReady() is very specific to concrete task.
     */
    protected abstract fun isReady(): Boolean

    /**
     * Call it whenever readiness state may change.
     */
    protected fun updateAttachment() {
        val ready = isReady()
        // Only a change in readiness acts, so repeated calls with the same state do nothing.
        if (loaded == ready) return
        loaded = ready
        if (!ready) {
            detachSprite()
            return
        }
        startLoadingOrAttach()
    }

    private fun startLoadingOrAttach() {
        val task = requireLoadTask()
        if (!task.isStarted()) {
            task.start()
        } else if (!task.isRunning() && task.getError() == null) {
            onLoadFinished()
        }
    }

    override fun onRequirementsChanged() {
        updateAttachment()
    }
}
