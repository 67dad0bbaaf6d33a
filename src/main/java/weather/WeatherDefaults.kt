package weather

/**
 * The frames of the weather icon, by index: their names, which is hidden (no weather known),
 * which frames get the wind overlay drawn over them, and how see-through strong wind makes them.
 */
object WeatherDefaults {
    private val NAMES = arrayOf(
        "clear", "clearNight", "fair", "fairNight", "partlyCloudy", "partlyCloudyNight",
        "mostlyCloudy", "overcast", "rain", "snow", "fog", "wind", "unknown",
    )

    /**
     * The frame drawn over another one in wind.
     */
    private const val OVERLAY = 11

    /**
     * "unknown": nothing is shown.
     */
    private const val HIDDEN = 12

    /**
     * "fog" has an overlay frame but the wind blows it away: the overlay is not drawn.
     */
    private const val OVERLAY_EXCEPTION = 10

    val instance: WeatherDefaults
        get() = this

    fun getHiddenIndex(): Int = HIDDEN

    fun getOverlayIndex(): Int = OVERLAY

    fun getOverlayExceptionIndex(): Int = OVERLAY_EXCEPTION

    /**
     * The frame for a station or location whose weather is not known.
     */
    fun defaultStatus(): Int = HIDDEN

    fun getName(index: Int): String? = NAMES.getOrNull(index)

    /**
     * The index of the named frame; [current] when there is no frame of that name.
     */
    fun findIndex(current: Int, name: String): Int = NAMES.indexOf(name).takeIf { it != -1 } ?: current

    /**
     * Every daytime and cloud frame can carry the wind overlay; rain, snow and the overlay itself
     * cannot, nor the hidden frame.
     */
    fun hasOverlay(index: Int): Boolean = index in 0..7 || index == OVERLAY_EXCEPTION

    /**
     * 1 without wind (or when it is unknown), fading to 0.6 at 20 m/s and more.
     */
    fun getAlpha(windSpeed: Float): Float {
        if (windSpeed.isNaN()) return 1f
        return 1f - 0.4f * (windSpeed / 20f).coerceIn(0f, 1f)
    }
}
