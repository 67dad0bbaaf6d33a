package app.newyear

import geom.Vector2
import house.rooms.Room
import house.rooms.RoomObject
import house.rooms.SwayController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The door clip [name] of [room]'s house, placed at [setPosition], drawn at [renderOrder] among
 * its siblings and swung by its [controller]; [openSound] and [closeSound] are the sounds it makes.
 */
class Door(room: Room, val name: String) : RoomObject(room) {
    var openSound: String? = null
    var closeSound: String? = null
    var renderOrder = 0
    private var position = Vector2()
    private val controller = SwayController()
    private var clip: DisplayObject? = null

    fun setPosition(value: Vector2) {
        position = value
    }

    fun controller(): SwayController = controller

    override fun onLoad() {
        val clip = house.getContainer().getChildByNameOrNullRecursive(name) ?: return
        clip.x = position.x
        clip.y = position.y
        (clip.parent as? DisplayObjectContainer)?.let { it.addChildAt(clip, renderOrder.coerceAtMost(it.children.size - 1)) }
        controller.setTarget(clip)
        this.clip = clip
        updateLayout()
    }

    override fun onUnload() {
        clip = null
    }

    override fun dispose() {
        controller.stop()
        super.dispose()
    }

    override fun updateLayout() {
        clip?.colorTransform = colorTransform
    }
}
