package village

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The story layer of the village: a container over the actors that story scenes draw in, put in
 * the arena's container on first use.
 */
class StoryLayerController(private val arena: VillageArena) {
    private var layer: DisplayObjectContainer? = null

    fun getLayer(): DisplayObjectContainer {
        layer?.let { return it }
        val l = DisplayObjectContainer()
        l.name = "story"
        arena.container.addChild(l)
        layer = l
        return l
    }

    fun dispose() {
        layer?.dispose()
        layer = null
    }
}
