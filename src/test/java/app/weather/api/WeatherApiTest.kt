/*
 * Posts a weather report through the Retrofit WeatherApi interface to a local
 * LocationWeatherServer. It checks both the JSON answer and what the server recorded. A second
 * post with a temperature that is not a number must be refused with 400 and leave the record list
 * unchanged. Each test instance starts its own server, and tearDown stops it.
 */
package app.weather.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import weatherserver.LocationWeatherServer

@RunWith(RobolectricTestRunner::class)
class WeatherApiTest {
    private val server = LocationWeatherServer().start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aWeatherReportIsPostedAsFormFieldsAndRecordedByTheServer() {
        // Retrofit requires a base URL that ends in a slash, so one is appended to the server
        // address.
        val api = Retrofit.Builder().baseUrl(server.url + "/").build().create(WeatherApi::class.java)
        val report = linkedMapOf("locationId" to "105151799", "temperature" to "12.5", "clouds" to "partly cloudy")
        val response = api.postWeather(report).execute()
        assertTrue(response.isSuccessful)
        val answer = Json.parseToJsonElement(checkNotNull(response.body()).string()).jsonObject
        assertEquals(1L, answer.getValue("id").jsonPrimitive.long)
        // The first recorded report gets id 1, and fields is 3, the number of entries in the
        // posted map.
        assertEquals(3L, answer.getValue("fields").jsonPrimitive.long)
        assertEquals(listOf<Map<String, String>>(report), server.reports.toList())
        // The form fields are sent to the /v2/weather path.
        assertTrue(server.requests.contains("/v2/weather?"))

        // A temperature that is not a number is refused and not recorded.
        val bad = api.postWeather(mapOf("temperature" to "warm")).execute()
        assertFalse(bad.isSuccessful)
        assertEquals(400, bad.code())
        assertEquals(1, server.reports.size)
    }
}
