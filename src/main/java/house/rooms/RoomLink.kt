package house.rooms

import rs.lib.mp.pixi.DisplayObject

/**
 * The window [name] in the light layer ("rooms_light") of [room]'s house: lit while the room is
 * shown and its light is on.
 */
class RoomLink(room: Room, val name: String) : RoomObject(room) {
    private var window: DisplayObject? = null
    private val lightListener: (Any?) -> Unit = { updateLayout() }

    override fun onLoad() {
        window = house.roomsLayer?.getChildByNameOrNull(name)
        room.layout.onChange.add(lightListener)
        updateLayout()
    }

    override fun onUnload() {
        room.layout.onChange.remove(lightListener)
        window = null
    }

    override fun onVisibilityChanged(b: Boolean) {
        updateLayout()
    }

    override fun updateLayout() {
        val window = window ?: return
        window.isVisible = visible && room.layout.isOn
        window.colorTransform = airColorTransform
    }
}
