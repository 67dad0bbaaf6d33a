package context

import yo.lib.mp.gl.landscape.context.Culture

/**
 * The culture the landscape shows, by the country of the shown location: the former Soviet
 * countries give [Culture.RUSSIA], the others (and an unknown country) [Culture.WEST].
 */
class LandscapeLocale(private val context: LandscapeContext) {
    val culture: Culture
        get() {
            val country = context.model.location.findInfo()?.countryId ?: return Culture.WEST
            return if (country in RUSSIAN_COUNTRIES) Culture.RUSSIA else Culture.WEST
        }

    companion object {
        /**
         * GeoNames ids of Russia, Ukraine and the special (former Soviet) countries.
         */
        private val RUSSIAN_COUNTRIES = setOf("2017370", "690791") + app.geolocation.SpecialIds.countryIds
    }
}

/**
 * The day the landscape shows: its season and whether it is a holiday (the New Year and Christmas
 * days, from December 25 to January 8, local time).
 */
class LandscapeDay(private val context: LandscapeContext) {
    val seasonId: String
        get() = context.season

    /**
     * Tells when the season, the day part, the location or the whole context changed.
     */
    val onChange = rs.core.event.SimpleSignal()

    init {
        context.onChange.add { e: Any? ->
            val delta = (e as? rs.core.event.DeltaEvent)?.delta as? yo.lib.mp.gl.landscape.context.LandscapeContextDelta
            if (delta != null && (delta.all || delta.season || delta.dayPart || delta.location)) {
                onChange.dispatch()
            }
        }
    }

    /**
     * The local time of the moment shown, in ms.
     */
    fun getLocalTime(): Long = context.moment.timestamp() + (context.moment.timeZone * 3600000f).toLong()

    fun getWeatherState(): weather.LocationWeather = context.weather

    /**
     * Whether a sweater is worn against the cold on this local day rather than a quilted jacket:
     * on every other day, so the choice holds for the whole day.
     */
    val prefersSweater: Boolean
        get() = Math.floorDiv(getLocalTime(), 24 * 3600000L) % 2 == 0L

    /**
     * Night while the light is below half its daytime brightness.
     */
    fun isNight(): Boolean = context.light.getBrightness() < 0.5f

    val isHoliday: Boolean
        get() {
            val moment = context.moment
            val local = moment.timestamp() + (moment.timeZone * 3600000f).toLong()
            val date = java.time.Instant.ofEpochMilli(local).atZone(java.time.ZoneOffset.UTC).toLocalDate()
            return (date.monthValue == 12 && date.dayOfMonth >= 25) || (date.monthValue == 1 && date.dayOfMonth <= 8)
        }
}
