package context

import render.RenderFlags

/**
 * The rendering effects of a landscape context: on while [RenderFlags.enabled] was set at the last
 * [refresh]; a change makes the context's listeners read everything again.
 */
class LandscapeEffects(private val context: LandscapeContext) {
    var isEnabled = false
        private set

    fun refresh() {
        if (isEnabled == RenderFlags.enabled) return
        isEnabled = RenderFlags.enabled
        context.invalidateAll()
        context.apply()
    }
}

/**
 * The weather values a landscape shows over the location's weather; [light] overrides the daylight
 * (0 dark to 1 full day) while it is not NaN.
 */
class LandscapeWeatherState(private val context: LandscapeContext) {
    val light = LightValue()

    inner class LightValue {
        private var value = Double.NaN

        fun getValue(): Double = value

        fun setValue(v: Double) {
            value = v
            context.overrideBrightness(if (v.isNaN()) Float.NaN else v.toFloat())
        }
    }
}

/**
 * A colour (0xRRGGBB) the whole landscape is tinted by; -1 for none.
 */
class LandscapeTint(private val context: LandscapeContext) {
    private var color = -1

    fun getColor(): Int = color

    fun setColor(value: Int) {
        if (color == value) return
        color = value
        context.invalidateAll()
        context.apply()
    }
}
