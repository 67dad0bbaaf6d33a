/*
 * Displays a weather picture chosen from a fixed array of atlas regions, optionally with an
 * overlay frame on top whose alpha follows wind speed. updateWeather and setWeatherByName both
 * resolve a frame index and pass it to showFrame. showFrame creates the two sprites lazily and
 * reuses them afterwards, and setWindSpeed re-runs applyAlpha. Wind speed and timestamp are stored
 * for callers to read.
 */
package app.weather

import app.landscape.LandscapeStage
import app.ui.PictureView
import logging.AppLogger
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.pixi.TextureRegion
import weather.WeatherCache
import weather.WeatherDefaults

class WeatherIcon(private val subTextures: Array<TextureRegion>): PictureView() {
    var frameIndex = -1
    private var timestamp: Long = 0L
    private var windSpeed = Float.NaN
    private var primarySprite: TextureImage? = null
    private var secondarySprite: TextureImage? = null
    private fun showFrame(value: Int) {
        val c = WeatherDefaults
        // The hidden index and -1 hide the whole view without changing frameIndex, and an
        // unchanged index returns before any sprite work.
        val visible = value != c.getHiddenIndex() && value != -1
        setVisible(visible)
        if (!visible) return;
        if (frameIndex == value) return
        frameIndex = value
        val mainFrame: TextureRegion = subTextures[value]
        val mainTextureImage = primarySprite?.also { it.setRegion(mainFrame) } ?: run {
            val result = TextureImage(mainFrame)
            result.setSizeMode(2)
            addChild(result)
            primarySprite = result
            result
        }
        // Primary alpha resets to 1 on each change. applyAlpha runs only on the overlay path, so a
        // frame without an overlay stays opaque until the wind speed changes.
        mainTextureImage.setAlpha(1f)
        val twoFrames = WeatherDefaults.hasOverlay(value)
        if (twoFrames && value != c.getOverlayExceptionIndex()) {
            val secondarySpriteFinal = secondarySprite ?: run {
                val secondFrame: TextureRegion = subTextures[c.getOverlayIndex()]
                val x = TextureImage(secondFrame)
                x.setSizeMode(2)
                addChild(x)
                secondarySprite = x
                x
            }
            secondarySpriteFinal.setRegion(subTextures[c.getOverlayIndex()])
            secondarySpriteFinal.setVisible(true)
            applyAlpha()
        } else {
            secondarySprite?.setVisible(false)
        }
        setSize(mainTextureImage.width, mainTextureImage.height)
    }

     fun getTimestamp(): Long {
        return timestamp
    }

    fun getWindSpeed(): Float {
        return windSpeed
    }

    fun getWeatherName(): String? {
        return WeatherDefaults.getName(frameIndex)
    }

    private fun applyAlpha() {
        val alpha = WeatherDefaults.getAlpha(windSpeed)
        primarySprite?.setAlpha(alpha)
        secondarySprite?.setAlpha(alpha)
    }

     fun updateWeather(weather: WeatherCache, isNight: Boolean) {
        // The view must be on a LandscapeStage; while off stage the call does nothing.
        val stage = stage ?: return
        val frame: Int
        val model = (stage as LandscapeStage).weatherModel
        frame = model.selectFrame(weather, isNight)
        showFrame(frame)
        setWindSpeed(if (weather.current.wind.isProvided()) weather.current.wind.value else Float.NaN)
    }

     fun setTimestamp(value: Long) {
        timestamp = value
        // Zero is still stored but reported as an error.
        if (value == 0L) {
            AppLogger.reportError(IllegalStateException("value is 0"))
        }
    }

     fun setWindSpeed(value: Float) {
        // NaN never equals itself, so setting NaN again still reapplies alpha.
        if (windSpeed == value) return
        windSpeed = value
        applyAlpha()
    }

     fun setWeatherByName(name: String) {
        val currentFrame = frameIndex
        val framePointer = WeatherDefaults
        val newFrame = framePointer.findIndex(currentFrame, name)
        showFrame(newFrame)
    }

    companion object FACTORY {

    }
}
