package location

import app.geolocation.LocationInfoCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.StoreConfig
import testutil.TestFiles
import weather.LocationWeather
import weatherserver.LocationWeatherServer

@RunWith(RobolectricTestRunner::class)
class LocationWeatherLoadTest {
    private val server = LocationWeatherServer().start()

    @After
    fun tearDown() {
        StoreConfig.setServerUrl(JsonDownloadTask.SERVER_NAME, null)
        server.stop()
    }

    @Test
    fun aLocationAtCoordinatesLoadsWithItsWeatherFromTheServer() {
        StoreConfig.setServerUrl(JsonDownloadTask.SERVER_NAME, server.url)
        val task = LocationInfoLoadTask(LocationInfoLoadRequest(51.5f, -0.1f))
        task.start()
        TestFiles.runUntil { task.isFinished }
        val info = checkNotNull(task.locationInfo) { "error=${task.getError()}" }
        assertEquals("Place 51.5N 0.1W", info.name)
        assertSame(info, LocationInfoCache.findInfo(info.id))
        // A second load of the id is answered from the cache, without the server.
        val again = LocationInfoLoadTask(LocationInfoLoadRequest(info.id))
        again.start()
        assertSame(info, again.locationInfo)
        assertEquals(1, server.requests.size)

        val weather = LocationWeather(info.id)
        val load = weather.load(true, 0L, true)
        TestFiles.runUntil { load.isFinished }
        assertTrue("error=${load.getError()}", load.isSuccess)
        assertTrue(weather.current.clouds.value in listOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"))
        assertTrue(weather.current.temperature.isProvided())
        assertEquals(24, weather.forecast.hours.size)
        assertNotNull(weather.current.record?.sourceType)
        assertEquals(3, server.requests.size)
    }
}
