package location

import app.AppStart
import app.geolocation.LocationInfoCache
import app.tablet.weatherView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.TestFiles
import text.TextField
import weatherserver.LocationWeatherServer.Cell
import weatherserver.LocationWeatherServer.Climate
import yo.core.options.SessionOptions
import yo.lib.mp.model.YoModel
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class LocationWeatherLoadTest {
    @Test
    fun theStartLoadsHomeWithItsWeatherAndLaterLoadsOfItsIdComeFromTheCache() {
        AppStart().use { app ->
            val manager = YoModel.locationManager
            // The internet address gives home on a first start; an earlier start of this run left its location.
            val info = checkNotNull(LocationInfoCache.findInfo(manager.resolveId(manager.selectedId)))
            val weather = app.window.renderer.location.weather
            // The screen loads the weather once it shows: a slower machine takes longer over it.
            app.runWhile(30) { app.onGl { weather.current.record == null } }
            assertTrue(weather.current.clouds.value in listOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"))
            assertTrue(weather.current.temperature.isProvided())
            assertEquals(24, weather.forecast.hours.size)
            assertNotNull(weather.current.record?.sourceType)
            assertTrue(app.server.requests.containsAll(listOf("/weather?id=${info.id}&request=current", "/weather?id=${info.id}&request=forecast")))
            val asked = app.server.requests.size

            // A later load of the id is answered from the cache, without the server.
            val again = LocationInfoLoadTask(LocationInfoLoadRequest(info.id))
            again.start()
            assertSame(info, again.locationInfo)
            assertEquals(asked, app.server.requests.size)
            // Past the cache, the server is asked again.
            val request = LocationInfoLoadRequest(info.id)
            request.cacheAllowed = false
            val fresh = LocationInfoLoadTask(request)
            fresh.start()
            TestFiles.runUntil { fresh.isFinished }
            assertEquals(info.id, checkNotNull(fresh.locationInfo) { "error=${fresh.getError()}" }.id)
            assertEquals(asked + 1, app.server.requests.size)
        }
    }

    @Test
    fun selectingOtherLocationsShowsEachPlacesWeatherWithoutARefresh() {
        AppStart().use { app ->
            val location = app.window.renderer.location
            try {
                for (cell in listOf(Cell.of(51.5, -0.1), Cell.of(-33.9, 151.2))) {
                    // As a location list selects an id.
                    YoModel.locationManager.setLocation(cell.id, false)
                    app.runWhile(30) { app.onGl { location.resolvedId != cell.id || location.weather.forecast.hours.isEmpty() || location.weather.current.record == null } }
                    app.onGl {
                        val now = Climate.point(cell, checkNotNull(location.weather.current.record?.current).time)
                        val (headline, details) = app.screen.weatherView.children.filterIsInstance<TextField>().map { it.getText() }
                        assertEquals("${now.temperature.toFloat().roundToInt()}°  ${now.clouds}", headline)
                        assertTrue(details, details.endsWith("Precipitation ${(now.precipitationChance.toFloat() * 100).roundToInt()}%"))
                        val hours = location.weather.forecast.hours
                        assertEquals(24, hours.size)
                        assertEquals(hours.map { Climate.point(cell, it.time).temperature.toFloat() }, hours.map { it.temperature })
                    }
                }
                // The screen off for over 2 minutes returns home, and the rain-chance row shows again.
                val home = YoModel.locationManager.resolveId("#home")
                val row = app.screen.precipitationChanceController.getChanceContainer()
                app.window.onScreenOff()
                app.controller.pause().stop()
                SessionOptions.pauseTimestamp -= 125_000L
                // Home's weather loads while the app is still stopped (behind the lock screen).
                app.window.onScreenOn()
                app.runWhile(30) { app.onGl { location.weather.current.record?.locationId != home } }
                app.controller.start().resume()
                app.runWhile(30) { !app.onGl { row.isVisible } }
                assertTrue(app.onGl { row.isVisible })
            } finally {
                YoModel.locationManager.setLocation("#home", true)
            }
        }
    }
}
