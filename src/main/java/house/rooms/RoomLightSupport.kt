package house.rooms

import app.landscape.tasks.RoomLight
import context.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Sets the context whose light and time the room light follows.
 */
internal fun RoomLight.setLandscapeContext(value: LandscapeContext) {
    landscapeContext = value
}

internal fun DisplayObject.setColorTransform(value: FloatArray?) {
    colorTransform = value
}

internal fun DisplayObjectContainer.getChildren(): List<DisplayObject> = children
