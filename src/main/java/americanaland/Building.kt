package americanaland

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A building of the Americana town: a node of the landscape's picture named [name], with its doors
 * "door", "door2"... at the world x of [doorXs] ([scale] picture pixels a unit). The art is
 * missing, so the nodes draw nothing.
 */
class Building(name: String, scale: Float, vararg doorXs: Float) : DisplayObjectContainer() {
    init {
        this.name = name
        doorXs.forEachIndexed { i, x ->
            addChild(DisplayObject().also {
                it.name = if (i == 0) "door" else "door${i + 1}"
                it.x = x * scale
            })
        }
    }

    fun getDoor(): DisplayObject = getChildByName("door")

    fun getEntrance(): DisplayObject = getDoor()

    fun getSecondDoor(): DisplayObject = getChildByName("door2")
}
