package weather

import alerts.AlertService
import rs.core.event.ChangeEvent
import rs.core.event.Signal
import rs.core.task.CompositeTask
import rs.core.task.Task
import warnings.AlertReport

/**
 * The weather of one location as the window and HUD show it: the current weather and the hourly
 * forecast, each loaded by its own tasks, and the alerts in force. [onChange] fires after either
 * part changes; the report signal carries the new [AlertReport] (or null).
 */
class LocationWeather(locationId: String?) {
    val onChange = Signal()
    val current = CurrentWeather(this)
    val forecast = ForecastWeather(this)
    val alertFeed = AlertFeed()
    private val reportSignal = Signal()

    var locationId: String? = locationId
        private set

    private val serviceListener: () -> Unit = { updateReport() }

    init {
        AlertService.getState().onChange.add(serviceListener)
    }

    /**
     * Shows another location: what was shown is cleared until the new weather is loaded.
     */
    fun setLocationId(value: String?) {
        if (locationId == value) return
        locationId = value
        current.clear()
        forecast.clear()
        onChange.dispatch(ChangeEvent())
        updateReport()
    }

    /**
     * Loads the current weather and the forecast together.
     */
    fun load(ignoreCache: Boolean, delayMs: Long, manual: Boolean): Task {
        val task = CompositeTask()
        task.name = "LocationWeather.load($locationId)"
        task.add(current.createLoadTask(ignoreCache, delayMs, manual))
        task.add(forecast.createLoadTask(ignoreCache, delayMs, manual))
        task.start()
        return task
    }

    /**
     * The cloud cover now and the one forecast next.
     */
    val clouds = CloudTransition(this)

    /**
     * How far the clouds have moved from [CloudTransition.current] to [CloudTransition.next], 0..1.
     */
    fun transition(): Float = clouds.progressNow()

    fun onReportChange(): Signal = reportSignal

    fun getAlertReport(): AlertReport? = alertFeed.report

    /**
     * Whether it is hot now: 25 °C or more.
     */
    val isHot: Boolean
        get() = current.temperature.value >= 25f

    /**
     * Whether rain is likely now: a precipitation chance of one half or more.
     */
    val isRaining: Boolean
        get() = current.precipitationChance.value >= 0.5f

    /**
     * The rain now; its [Rain.state] tells whether it rains, as [isRaining].
     */
    val rain = Rain(this)

    internal fun onPartChange() {
        onChange.dispatch(ChangeEvent())
    }

    internal fun updateReport() {
        val record = current.record
        val report = if (record == null || !AlertService.getState().isEnabled) null else AlertReport.create(record.alerts, record.providerId)
        if (alertFeed.setReport(report)) reportSignal.dispatch(report)
    }

    fun dispose() {
        AlertService.getState().onChange.remove(serviceListener)
    }
}

/**
 * One weather value and whether the server gave it.
 */
class WeatherValue<T>(initial: T) {
    var value: T = initial
        private set
    private var provided = false

    fun isProvided(): Boolean = provided

    internal fun set(v: T, isProvided: Boolean) {
        value = v
        provided = isProvided
    }
}

/**
 * Part of a location's weather loaded by a "current" or "forecast" request; a load updates it
 * when it succeeds for the location still shown.
 */
abstract class WeatherPart(protected val owner: LocationWeather, private val requestId: String) {
    var record: WeatherRecord? = null
        private set

    /**
     * A load that is started by the caller.
     */
    fun createLoadTask(ignoreCache: Boolean, delayMs: Long, manual: Boolean): WeatherLoadTask {
        val request = WeatherRepository.createRequest(owner.locationId, requestId)
        request.ignoreCache = ignoreCache
        request.delayMs = delayMs
        request.isManual = manual
        val task = WeatherLoadTask(request)
        task.setOnFinishCallbackFun {
            val r = task.record
            if (task.isSuccess && r != null && request.locationId == owner.locationId) apply(r)
        }
        return task
    }

    internal fun apply(r: WeatherRecord) {
        record = r
        update(r)
        owner.onPartChange()
    }

    internal fun clear() {
        record = null
        update(null)
    }

    protected abstract fun update(r: WeatherRecord?)
}

/**
 * The weather now.
 */
class CurrentWeather(owner: LocationWeather) : WeatherPart(owner, "current") {
    val temperature = WeatherValue(Float.NaN)
    val clouds = WeatherValue("")
    val precipitationChance = WeatherValue(0f)
    val wind = WeatherValue(Float.NaN)

    /**
     * The sky part of the current weather (its [clouds]).
     */
    val sky: CurrentWeather
        get() = this

    override fun update(r: WeatherRecord?) {
        val p = r?.current
        temperature.set(p?.temperature ?: Float.NaN, p != null && !p.temperature.isNaN())
        clouds.set(p?.clouds ?: "", p?.clouds != null)
        precipitationChance.set(p?.precipitationChance ?: 0f, p != null)
        wind.set(p?.wind ?: Float.NaN, p != null && !p.wind.isNaN())
        owner.updateReport()
    }
}

/**
 * The weather by hour ahead.
 */
class ForecastWeather(owner: LocationWeather) : WeatherPart(owner, "forecast") {
    var hours: List<WeatherPoint> = emptyList()
        private set

    /**
     * The forecast hour holding the time, or null outside the forecast.
     */
    fun findHour(time: Long): WeatherPoint? = hours.lastOrNull { it.time <= time }?.takeIf { time - it.time < HOUR_MS }

    override fun update(r: WeatherRecord?) {
        hours = r?.forecast ?: emptyList()
    }

    private companion object {
        const val HOUR_MS = 3600000L
    }
}

/**
 * The rain of a location's weather.
 */
class Rain(private val owner: LocationWeather) {
    val state: RainState
        get() = RainState(owner.isRaining)
}

/**
 * Whether it rains, read when the state was taken.
 */
class RainState(private val raining: Boolean) {
    fun isRaining(): Boolean = raining
}
