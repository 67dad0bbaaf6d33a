package rs.lib.mp.pixi

/**
 * A filled rectangle ([getWidth] by [getHeight], painted by setColor) that can hold other display
 * objects drawn over it.
 */
open class Graphic : DisplayObjectContainer() {
    private val fill = Quad()

    init {
        addChild(fill)
    }

    fun getWidth(): Float = fill.width

    fun setWidth(value: Float) {
        fill.width = value
    }

    fun getHeight(): Float = fill.height

    fun setHeight(value: Float) {
        fill.height = value
    }
}
