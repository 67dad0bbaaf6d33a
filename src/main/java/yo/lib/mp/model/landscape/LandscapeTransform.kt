package yo.lib.mp.model.landscape

/**
 * How a landscape picture is placed in its view: scale and offset from the view's pivot.
 */
class LandscapeTransform(
    @JvmField var scale: Float = 1f,
    @JvmField var x: Float = 0f,
    @JvmField var y: Float = 0f,
) {
    /**
     * Sets the offset to the vector's x and y.
     */
    fun setPan(pan: geom.Vector2) {
        x = pan.x
        y = pan.y
    }
}
