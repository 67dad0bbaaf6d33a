package sky

import color.ColorUtils

/**
 * The colours of a sky of one colour from the zenith (index 0) down to the horizon (index 255),
 * where the haze lightens it.
 */
class SkyColorStore(private val zenithColor: Int) {
    fun colorAt(index: Int): Int {
        val horizonColor = ColorUtils.blend(zenithColor, 0xFFFFFF, HORIZON_HAZE)
        return ColorUtils.blend(zenithColor, horizonColor, index / 255f)
    }

    companion object {
        const val HORIZON_HAZE = 0.3f
    }
}
