package rs.lib.mp.pixi

/**
 * A rectangle: its top-left corner and its size.
 */
class StationItem(
    var x: Float = 0f,
    var y: Float = 0f,
    @set:JvmName("setWidthValue") var width: Float = 0f,
    @set:JvmName("setHeightValue") var height: Float = 0f,
) {
    fun x(): Float = x
    fun y(): Float = y
    fun width(): Float = width
    fun height(): Float = height

    fun setWidth(value: Float) {
        width = value
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun left(): Float = x
    fun top(): Float = y
    fun right(): Float = x + width
    fun bottom(): Float = y + height

    fun setTo(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    fun contains(px: Float, py: Float): Boolean = px >= x && px < x + width && py >= y && py < y + height

    override fun equals(other: Any?): Boolean =
        other is StationItem && other.x == x && other.y == y && other.width == width && other.height == height

    override fun hashCode(): Int = arrayOf(x, y, width, height).contentHashCode()

    override fun toString(): String = "StationItem(x=$x, y=$y, width=$width, height=$height)"
}
