package parts

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeContext

/**
 * Binds the landscape to its context: while the part is attached, the context's [LandscapeContext.info]
 * is the landscape's info, and the context's next change is told as a whole.
 */
class ContextPart(private val context: LandscapeContext) : AbstractLandscapeTask("context") {
    override fun doAttach() {
        context.info = landscape.info
        context.invalidateAll()
    }

    override fun doDetach() {
        if (context.info === landscape.info) context.info = null
    }

    override fun doDispose() {
        if (context.info === landscape.info) context.info = null
    }
}
