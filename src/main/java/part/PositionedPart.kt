package part

import house.rooms.LandscapePart

/**
 * A landscape part placed at ([setX], [setY]) in its parent's view, standing [distance] world
 * units deep.
 */
class PositionedPart(distance: Float) : LandscapePart("positioned") {
    init {
        setDistance(distance)
    }

    fun setX(value: Float) {
        getContainer().x = value
    }

    fun setY(value: Float) {
        getContainer().y = value
    }
}
