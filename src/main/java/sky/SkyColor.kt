package sky

import base.MathUtil
import color.ColorUtils
import yo.lib.mp.model.moment.MomentModel

/**
 * The colour of the sky over a landscape: blue by day, grey as clouds cover it, warm around sunrise
 * and sunset and dark blue at night, following the sun's elevation.
 */
class SkyColor(private val model: MomentModel) {
    /**
     * The sky colour (0xRRGGBB) now.
     */
    fun currentColor(): Int {
        val elevation = model.sun.currentState().position.elevation.toFloat()
        val cover = cloudCover(model.weather.clouds.current.clouds)
        val day = ColorUtils.blend(CLEAR_DAY, OVERCAST_DAY, cover)
        val twilight = ColorUtils.blend(TWILIGHT, OVERCAST_TWILIGHT, cover)
        return when {
            elevation >= DAY_ELEVATION -> day
            elevation >= 0f -> ColorUtils.blend(twilight, day, MathUtil.mapRange(elevation, 0f, DAY_ELEVATION, 0f, 1f))
            else -> ColorUtils.blend(NIGHT, twilight, MathUtil.mapRange(elevation, NIGHT_ELEVATION, 0f, 0f, 1f))
        }
    }

    companion object {
        private const val CLEAR_DAY = 0x4A90D9
        private const val OVERCAST_DAY = 0xA3ABB5
        private const val TWILIGHT = 0xD98A5E
        private const val OVERCAST_TWILIGHT = 0x7A6A66
        private const val NIGHT = 0x0A1428
        private const val DAY_ELEVATION = 10f
        private const val NIGHT_ELEVATION = -12f

        /**
         * How much of the sky the clouds cover, 0..1, by cloud name.
         */
        fun cloudCover(clouds: String): Float = when (clouds) {
            "fair" -> 0.2f
            "partlyCloudy" -> 0.45f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        }
    }
}
