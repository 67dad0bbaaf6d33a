package conditions

import location.Location
import rs.core.event.Event
import rs.core.event.Signal
import kotlin.math.roundToInt

/**
 * The current conditions line of the HUD, such as "12°, partlyCloudy, wind 4 m/s", kept up to date
 * with the location's current weather; empty while none is loaded.
 */
class ConditionsModel(private val location: Location) {
    val onChange = Signal()

    var text: String = ""
        private set

    private val weatherListener: (Any?) -> Unit = { update() }

    init {
        location.weather.onChange.add(weatherListener)
        update()
    }

    private fun update() {
        val c = location.weather.current
        val parts = ArrayList<String>()
        if (c.temperature.isProvided()) parts.add("${c.temperature.value.roundToInt()}°")
        if (c.clouds.isProvided()) parts.add(c.clouds.value)
        if (c.wind.isProvided()) parts.add("wind ${c.wind.value.roundToInt()} m/s")
        val next = parts.joinToString(", ")
        if (next == text) return
        text = next
        onChange.dispatch(Event("change"))
    }

    fun dispose() {
        location.weather.onChange.remove(weatherListener)
    }
}
