/*
 * Holds a landscape scene's shared resources: its texture repository and lazily created weather
 * and sky models, all disposed together with the stage. Input goes first to focus visibility, then
 * to transformChangedEvent listeners, then to the focus manager.
 */
package app.landscape

import app.weather.SkyModel
import request.WeatherRequestFactory
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage

open class LandscapeStage(renderer: Renderer) : Stage(renderer) {

    /**
     * The stage's drawing area: from 0,0 to its size in pixels.
     */
    fun canvas(): rs.lib.mp.pixi.Rectangle = rs.lib.mp.pixi.Rectangle(0f, 0f, width.toFloat(), height.toFloat())

    val textureRepo = LandscapeTextureRepo(renderer)
    private val weatherModelHolder: Lazy<WeatherRequestFactory> = lazy { createWeatherModel() }
    private val skyModelHolder: Lazy<SkyModel> = lazy { createSkyModel() }

    val weatherModel: WeatherRequestFactory get() = weatherModelHolder.value
    val skyModel: SkyModel get() = skyModelHolder.value

    private fun createWeatherModel(): WeatherRequestFactory {
        return WeatherRequestFactory()
    }

    private fun createSkyModel(): SkyModel {
        return SkyModel()
    }

    /**
     * Returns true when the event was handled: by revealing focus, by a listener marking it
     * consumed, or by the focus manager.
     */
    fun handleRsEvent(rsEvent: RsEvent, millis: Long): Boolean {
        val focusManager = textureCache.getFocusManager()
        // The first key press only makes the focus visible
        if (RsEvent.isKey(rsEvent.getType()) && !focusManager.isFocusVisible()) {
            focusManager.setFocusVisible(true)
            return true
        }
        transformChangedEvent.dispatch(rsEvent)
        if (rsEvent.consumed) {
            return true
        }
        return focusManager.handleKeyEvent(rsEvent)
    }

    override fun doDispose() {
        textureCache.getController()?.dispose()
        textureRepo.disposeTextures()
        // Reading these lazy properties creates a model that was never used, just before it is
        // disposed.
        skyModel.dispose()
        weatherModel.dispose()
        super.doDispose()
    }

    companion object {
        fun getInstance(): LandscapeStage {
            // The cast throws if the current stage is not a LandscapeStage.
            val instance = Stage.currentStage
            return instance as LandscapeStage
        }
    }
}
