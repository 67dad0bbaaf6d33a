package rs.lib.mp.pixi

import geom.Vector2

/**
 * A line through [points] (in the coordinates of [container]), [setLineWidth] wide and cut into
 * pieces of [setSegmentSize] for drawing; a [ribbon] is painted by its texture along the line.
 * [length] is the length along the points as [setPoints] laid them out.
 */
class Path(val renderer: Renderer, val container: DisplayObjectContainer, val ribbon: Boolean = false) : DisplayObject() {
    var points: Array<Vector2> = emptyArray()
        private set

    var length = 0f
        private set

    var lineWidth = 1f
        private set

    var segmentSize = 1
        private set

    var texture: TextureRegion? = null
        private set

    fun setPoints(value: Array<Vector2>) {
        points = value
        length = (1 until value.size).sumOf { value[it].sub(value[it - 1]).length().toDouble() }.toFloat()
    }

    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    fun setSegmentSize(value: Int) {
        segmentSize = value
    }

    fun setTexture(value: TextureRegion?) {
        texture = value
    }
}
