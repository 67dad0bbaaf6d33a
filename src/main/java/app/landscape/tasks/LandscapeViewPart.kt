package app.landscape.tasks

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The display container of a view; it stands in the landscape while the view is attached.
 */
class LandscapeViewPart : AbstractLandscapeTask("viewPart") {
    private val container = DisplayObjectContainer()

    init {
        container.name = "view"
    }

    override fun getContainer(): DisplayObjectContainer = container

    override fun doAttach() {
        if (container.parent == null) landscape.addChild(container)
    }

    override fun doDetach() {
        container.parent?.removeChild(container)
    }

    override fun doDispose() {
        container.dispose()
    }
}
