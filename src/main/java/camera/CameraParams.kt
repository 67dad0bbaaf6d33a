package camera

/**
 * Where a landscape view's camera looks: the center of the picture (moved by an x offset) and the
 * near and far depths it shows.
 */
class CameraParams {
    private var offsetX = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var near = 0f
    private var far = 0f

    fun setOffsetX(value: Float) {
        offsetX = value
    }

    fun getOffsetX(): Float = offsetX

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun getCenterX(): Float = centerX

    fun setCenterY(value: Float) {
        centerY = value
    }

    fun getCenterY(): Float = centerY

    fun setNear(value: Float) {
        near = value
    }

    fun getNear(): Float = near

    fun setFar(value: Float) {
        far = value
    }

    fun getFar(): Float = far
}
