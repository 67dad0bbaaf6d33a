package layer

import sky.Sky
import app.clouds.CumulusBox
import app.lightning.LighteningBox
import context.LandscapeContext

/**
 * The sky-side layers of a landscape view: the [weather] (its clouds), the [lightning] of storms
 * and the sky effect's [skyParams].
 */
class LandscapeLayer(context: LandscapeContext) {
    val sky = Sky()

    val weather = WeatherLayer(context)

    val lightning = LighteningBox(sky)

    private val skyParams = SkyParams()

    fun skyParams(): SkyParams = skyParams
}

/**
 * The weather drawn in the sky: its clouds.
 */
class WeatherLayer(context: LandscapeContext) {
    private val clouds = CumulusBox(context)

    fun clouds(): CumulusBox = clouds
}
