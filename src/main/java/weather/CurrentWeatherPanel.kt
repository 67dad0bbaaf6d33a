package weather

import app.preload.SettingsModel
import app.ui.PictureView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.ui.RsButton
import state.StateModel
import text.FontStyle
import text.TextField
import kotlin.math.roundToInt
import platform.Platform

/**
 * The current weather of the context's location: temperature and sky on the first line, wind and
 * precipitation chance below it. A tap expands or collapses the panel ([state]); a compact panel
 * shows the second line only while expanded. With a day limit set it also tells how many days of
 * the free license are left.
 */
class CurrentWeatherPanel(private val context: SettingsModel) : RsButton() {
    /**
     * Whether the panel is expanded; the panel lays itself out again when it changes.
     */
    val state = StateModel()

    /**
     * Loads the location's weather and follows its changes while active.
     */
    val controller = CurrentWeatherController(this)

    /**
     * The space around the text, in stage units.
     */
    var margin = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var compact = false
    private var limitedDaysCount = -1
    private var linkedPanel: DisplayObject? = null
    private val headline = TextField(FontStyle(HEADLINE_SIZE))
    private val details = TextField(FontStyle(DETAILS_SIZE))
    private val licenseText = TextField(FontStyle(DETAILS_SIZE))

    init {
        name = "currentWeatherPanel"
        addChild(headline)
        addChild(details)
        addChild(licenseText)
        state.onChange.add { _: Any? -> invalidate() }
        update()
    }

    fun setCompact(value: Boolean) {
        if (compact == value) return
        compact = value
        invalidate()
    }

    fun isCompact(): Boolean = compact

    /**
     * Days left on the free license; -1 hides the line.
     */
    fun setLimitedDaysCount(value: Int) {
        if (limitedDaysCount == value) return
        limitedDaysCount = value
        licenseText.setText(if (value < 0) "" else "Days left: $value")
        invalidate()
    }

    fun getLimitedDaysCount(): Int = limitedDaysCount

    /**
     * The panel shown under this one; it is laid out again whenever this panel is.
     */
    fun setRadarPanel(panel: DisplayObject?) {
        linkedPanel = panel
    }

    fun setLinkedPanel(panel: DisplayObject?) = setRadarPanel(panel)

    fun location(): location.Location = context.getLocation()

    /**
     * Shows the location's current weather.
     */
    fun update() {
        val current = location().weather.current
        val temperature = current.temperature.value
        val sky = current.clouds.value
        headline.setText(buildString {
            append(if (temperature.isNaN()) "--" else "${temperature.roundToInt()}°")
            if (sky.isNotEmpty()) append("  ").append(sky)
        })
        val wind = current.wind.value
        details.setText(buildString {
            if (!wind.isNaN()) append("Wind ${wind.roundToInt()} m/s  ")
            append("Precipitation ${(current.precipitationChance.value * 100).roundToInt()}%")
        })
        invalidate()
    }

    override fun handleTap(e: InteractionEvent) {
        super.handleTap(e)
        state.isExpanded = !state.isExpanded
    }

    override fun doLayout() {
        val m = margin.toFloat()
        val showDetails = !compact || state.isExpanded
        details.isVisible = showDetails
        licenseText.isVisible = licenseText.getText().isNotEmpty()
        var y = m
        for (field in listOf(headline, details, licenseText)) {
            if (!field.isVisible) continue
            field.validate()
            field.x = m
            field.y = y
            y += field.getHeight()
        }
        val contentWidth = maxOf(headline.getWidth(), if (showDetails) details.getWidth() else 0f, licenseText.getWidth())
        setMeasuredSize(contentWidth + 2 * m, y + m)
        super.doLayout()
        (linkedPanel as? PictureView)?.invalidate()
    }

    override fun doDispose() {
        controller.setActive(false)
        super.doDispose()
    }

    companion object {
        const val HEADLINE_SIZE = 20f
        const val DETAILS_SIZE = 14f
    }
}

/**
 * Keeps a [CurrentWeatherPanel] in step with its location's weather while active, and refreshes the
 * weather when the user works the panel and it is out of date.
 */
class CurrentWeatherController(private val panel: CurrentWeatherPanel) {
    private var active = false
    private var weather: LocationWeather? = null
    private val weatherListener: (Any?) -> Unit = { panel.update() }

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            val w = panel.location().weather
            weather = w
            w.onChange.add(weatherListener)
            panel.update()
        } else {
            weather?.onChange?.remove(weatherListener)
            weather = null
        }
    }

    /**
     * Reloads the current weather when it is missing or expired.
     */
    fun onUserInput() {
        val weather = panel.location().weather
        val record = weather.current.record
        if (record == null || record.isExpired(Platform.currentTimeMs())) {
            weather.current.createLoadTask(false, 0L, true).start()
        }
    }
}
