package rs.lib.mp.pixi

/**
 * A rectangle of one colour, width by height.
 */
open class Quad : DisplayObject() {
    var color: Int = 0xffffff
        @JvmName("colorValue") set(value) {
            field = value
            setColor(value)
        }

    var width = 0f
    var height = 0f

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    init {
        setColor(color)
    }

    override fun hitTest(x: Float, y: Float): Boolean = x >= 0f && x < width && y >= 0f && y < height
}
