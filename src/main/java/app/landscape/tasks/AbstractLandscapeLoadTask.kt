package app.landscape.tasks

import context.LandscapeContext
import platform.Platform
import rs.core.task.CompositeTask

/**
 * Loads a landscape by id into a context; [landscape] is set once the landscape is created, and the
 * task finishes when it has loaded.
 */
abstract class AbstractLandscapeLoadTask(protected val context: LandscapeContext, var landscapeId: String) : CompositeTask() {
    lateinit var landscape: Landscape

    val isLandscapeCreated: Boolean
        get() = this::landscape.isInitialized

    /**
     * When the task started, in ms.
     */
    var startMs = 0L
        private set

    override fun doInit() {
        startMs = Platform.currentTimeMs()
        super.doInit()
    }
}
