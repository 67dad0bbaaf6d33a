package layer

/**
 * The sky effect of a landscape layer (drifting haze): whether it is on, how fast it drifts
 * ([setRate]), how far it stands and how opaque it is.
 */
class SkyParams {
    private var enabled = false
    private var rate = 0f
    private var distance = 0f
    private var opacity = 1f

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled(): Boolean = enabled

    fun setRate(value: Float) {
        rate = value
    }

    fun getRate(): Float = rate

    fun setDistance(value: Float) {
        distance = value
    }

    fun getDistance(): Float = distance

    fun setOpacity(value: Float) {
        opacity = value
    }

    fun getOpacity(): Float = opacity
}
