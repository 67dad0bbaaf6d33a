package yo.lib.mp.gl.landscape.core

import app.landscape.tasks.AbstractLandscapeLoadTask
import landscape.LandscapeLoadTaskFactory
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Loads a landscape by id in the nest's context and shows it in the nest once loaded. A failed or
 * cancelled load leaves the nest as it was.
 */
class OpenLandscapeTask(val nest: LandscapeNest, landscapeId: String) : CompositeTask() {
    private val loadTask: AbstractLandscapeLoadTask = LandscapeLoadTaskFactory.create(nest.context, landscapeId)

    /**
     * The id asked for; after the load it is the id that loaded (the default one for an unknown id).
     */
    val landscapeId: String
        get() = loadTask.landscapeId

    init {
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
        add(loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess && loadTask.isLandscapeCreated && !nest.isDisposed()) {
            nest.setLandscape(loadTask.landscape)
        }
    }
}
