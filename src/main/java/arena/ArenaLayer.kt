package arena

import app.landscape.tasks.AbstractLandscapeTask
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A subsystem of a scene that draws in its own container, put in the parent's container while
 * attached.
 */
open class ArenaLayer(name: String) : AbstractLandscapeTask(name) {
    private val layer = DisplayObjectContainer().also { it.name = name }

    override fun getContainer(): DisplayObjectContainer = layer

    override fun doAttach() {
        if (layer.parent == null) parent?.getContainer()?.addChild(layer)
    }

    override fun doDetach() {
        layer.parent?.removeChild(layer)
    }

    override fun doDispose() {
        layer.dispose()
    }
}
