package request

import rs.core.task.Task
import weather.WeatherCache
import weather.WeatherDefaults
import weather.WeatherLoadTask
import weather.WeatherRepository

/**
 * Makes the weather loads of one stage and cancels those still running when the stage goes, and
 * picks the weather icon frame (a WeatherDefaults index) that shows a weather.
 */
class WeatherRequestFactory {
    private val tasks = ArrayList<WeatherLoadTask>()
    private var disposed = false

    fun createTask(locationId: String, requestId: String): WeatherLoadTask {
        check(!disposed) { "WeatherRequestFactory disposed" }
        val task = WeatherLoadTask(WeatherRepository.createRequest(locationId, requestId))
        task.onFinishSignal.add { _: Any? -> tasks.remove(task) }
        tasks.add(task)
        return task
    }

    /**
     * Precipitation likely (chance from 0.5) is rain, or snow at 0 Celsius and below; otherwise the
     * cloud cover, with the night frames of the clear and fair ones at night. Unknown cloud cover
     * is the hidden frame.
     */
    fun selectFrame(weather: WeatherCache, isNight: Boolean): Int {
        val c = weather.current
        val hidden = WeatherDefaults.getHiddenIndex()
        if (c.precipitationChance.isProvided() && c.precipitationChance.value >= 0.5f) {
            val t = c.temperature
            return WeatherDefaults.findIndex(hidden, if (t.isProvided() && t.value <= 0f) "snow" else "rain")
        }
        if (!c.clouds.isProvided()) return hidden
        val name = c.clouds.value
        if (name !in CLOUD_FRAMES) return hidden
        val night = if (isNight && name in NIGHT_FRAMES) name + "Night" else name
        return WeatherDefaults.findIndex(hidden, night)
    }

    fun build(weather: WeatherCache, isNight: Boolean): Int = selectFrame(weather, isNight)

    fun dispose() {
        if (disposed) return
        disposed = true
        for (t in tasks.toTypedArray()) t.cancel()
        tasks.clear()
    }

    companion object {
        private val CLOUD_FRAMES = setOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast")
        private val NIGHT_FRAMES = setOf("clear", "fair", "partlyCloudy")
    }
}
