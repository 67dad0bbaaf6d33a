package landscape

import app.landscape.tasks.AbstractLandscapeLoadTask
import app.landscape.tasks.LandscapeClassLoadTask
import context.LandscapeContext

/**
 * Makes the task that loads a landscape by id.
 */
object LandscapeLoadTaskFactory {
    /**
     * Landscapes are built by their registered classes (see [context.LandscapeRepository]); an
     * unknown id loads the default landscape.
     */
    fun create(context: LandscapeContext, landscapeId: String): AbstractLandscapeLoadTask =
        LandscapeClassLoadTask(context, landscapeId)
}
