package yo.lib.mp.gl.landscape.context

/**
 * What changed in a landscape context since its last [context.LandscapeContext.apply]. [all] means
 * everything is to be read again.
 */
class LandscapeContextDelta {
    @JvmField var all = false
    @JvmField var location = false
    @JvmField var appearance = false
    @JvmField var season = false
    @JvmField var dayPart = false
    @JvmField var light = false
    @JvmField var wind = false

    /**
     * The moment's time changed.
     */
    @JvmField var time = false

    @JvmField var weather: LandscapeWeatherDelta? = null

    @JvmField var momentDelta: MomentDelta? = null

    /**
     * The air changed: the wind or the weather.
     */
    val air: Boolean
        get() = all || wind || weather != null

    val weatherChanged: Boolean
        get() = all || weather != null

    val seasonChanged: Boolean
        get() = all || season

    val moment: MomentDelta?
        get() = momentDelta

    fun hasLightChange(): Boolean = all || light

    fun hasSkyChange(): Boolean = all || weather?.let { it.all || it.sky } == true

    fun isEmpty(): Boolean =
        !all && !location && !appearance && !season && !dayPart && !light && !wind && !time && weather == null && momentDelta == null

    override fun toString(): String =
        "LandscapeContextDelta(all=$all, location=$location, season=$season, dayPart=$dayPart, light=$light, wind=$wind, time=$time, weather=$weather)"
}

/**
 * What changed in the weather the landscape shows; [isMinor] when only details changed that do not
 * alter its look much (e.g. a small temperature step).
 */
class LandscapeWeatherDelta {
    @JvmField var all = false
    @JvmField var sky = false
    @JvmField var precipitation = false
    @JvmField var clouds = false
    @JvmField var isMinor = false

    override fun toString(): String =
        "LandscapeWeatherDelta(all=$all, sky=$sky, precipitation=$precipitation, clouds=$clouds, isMinor=$isMinor)"
}

/**
 * What changed in the moment the landscape shows.
 */
class MomentDelta(@JvmField val timeChanged: Boolean, @JvmField val liveChanged: Boolean)
