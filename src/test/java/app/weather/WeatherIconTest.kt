package app.weather

import app.AppStart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.WeatherCache

/**
 * Nothing in the program creates a weather icon yet, so it is tried on the app's stage.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherIconTest {
    private fun weather(json: String) = WeatherCache().apply { load(Json.parseToJsonElement(json).jsonObject) }

    @Test
    fun theIconShowsTheStageModelsFrameForTheWeatherAndShowsAgainAfterUnknownWeather() {
        AppStart().use { app ->
            app.onGl {
                val stage = app.window.glView.stage
                val atlas = checkNotNull(stage.root).createTextures()
                // One region per frame, taken from the UI atlas in turn.
                val regions = Array(13) { atlas[it % atlas.size] }
                val icon = WeatherIcon(regions)
                stage.addChild(icon)

                icon.updateWeather(weather("""{"current": {"clouds": "partlyCloudy", "wind": 10}}"""), true)
                assertEquals("partlyCloudyNight", icon.getWeatherName())
                assertTrue(icon.isVisible)
                // Wind of 10 m/s makes the icon 0.8 opaque; the wind overlay shows over the frame.
                val sprites = icon.children.filterIsInstance<rs.lib.mp.pixi.TextureImage>()
                assertEquals(listOf(0.8f, 0.8f), sprites.map { it.alpha })
                assertTrue(sprites[1].isVisible)

                icon.updateWeather(weather("""{"current": {"clouds": "overcast", "temperature": -2, "precipitationChance": 0.8}}"""), false)
                assertEquals("snow", icon.getWeatherName())
                assertFalse(sprites[1].isVisible)

                icon.setWeatherByName("unknown")
                assertFalse(icon.isVisible)
                icon.setWeatherByName("snow")
                assertTrue(icon.isVisible)
            }
        }
    }
}
