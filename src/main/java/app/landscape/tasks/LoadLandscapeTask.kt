package app.landscape.tasks

import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A landscape part [name] whose content [id] is loaded by one task ([createLoadTask], kept as
 * [loadTask]). When the load is required ([setLoadRequired]) the landscape's preload waits for it.
 * [onRequirementsChanged] is called when the part attaches and when the context changes, so the part
 * can check whether it is ready to show its content.
 */
abstract class LoadLandscapeTask(name: String, val id: String) : AbstractLandscapeTask(name) {
    private var loadRequired = false

    var loadTask: Task? = null
        private set

    fun setLoadRequired(value: Boolean) {
        loadRequired = value
    }

    /**
     * The content's load, made on first call.
     */
    fun requireLoadTask(): Task {
        loadTask?.let { return it }
        val task = createLoadTask()
        loadTask = task
        return task
    }

    val container: DisplayObjectContainer
        @JvmName("containerValue") get() = getContainer()

    val renderer: Renderer
        get() = landscape.getRenderer()

    abstract override fun createLoadTask(): Task

    override fun createPreloadContentTask(): Task? = if (loadRequired) requireLoadTask() else null

    /**
     * Called on dispose, before the load is cancelled.
     */
    protected open fun onDisposeTask() {}

    protected open fun onRequirementsChanged() {}

    override fun doAttach() {
        onRequirementsChanged()
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        onRequirementsChanged()
    }

    override fun doDispose() {
        onDisposeTask()
        val task = loadTask ?: return
        if (task.isRunning) task.cancel()
        loadTask = null
    }
}
