package location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.AppStart
import app.geolocation.GeoLocationRequestTask
import app.geolocation.LocationInfoCache
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class GeoLocationStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private val devices = context.getSystemService(LocationManager::class.java)
    private var fixes = 0

    /**
     * The device reports a fix at the coordinates through the provider the app listens to.
     */
    private fun fix(lat: Double, lon: Double) {
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .first { devices.allProviders.contains(it) && devices.isProviderEnabled(it) }
        val l = Location(provider)
        l.latitude = lat
        l.longitude = lon
        l.time = System.currentTimeMillis()
        // Fixes a minute apart, as often as the app asks for them.
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixes++ * 61_000_000_000L
        shadowOf(devices).simulateLocation(l)
    }

    @Test
    fun theDeviceLocationIsFollowedAndOnlyMovesOverHalfAKilometreAreDownloaded() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val manager = YoModel.locationManager
        // The model stays loaded from an earlier start of this run: read this new install's locations.
        if (manager.isLoaded) manager.load()
        AppStart().use { app ->
            val monitor = manager.monitor
            val lookups = { app.server.requests.count { it.startsWith("/location?lat=") } }
            // No fix in the preload's 5 s: its request times out without a device location.
            assertNull(monitor.getLocationInfo())
            val waiting = GeoLocationRequestTask(monitor)
            waiting.timeoutMillis = 1000
            waiting.start()
            app.run(2)
            assertEquals("timeout", waiting.getError()?.message)
            assertEquals(0, lookups())

            // The home now follows the device, already in this run: a fix moves it and its weather loads.
            assertTrue(manager.isGeoLocationEnabled)
            fix(51.5, -0.1)
            val weather = app.window.renderer.location.weather
            app.runWhile(30) { app.onGl { weather.current.record?.locationId }.let { it == null || it != monitor.getLocationInfo()?.id } }
            assertEquals(monitor.getLocationInfo()?.id, manager.fixedHome)
            assertEquals(manager.fixedHome, app.onGl { weather.current.record?.locationId })
            // After a pause and resume the window watches it still.
            app.controller.pause().resume()
            app.run(2)
            val first = checkNotNull(monitor.getLocationInfo())
            assertEquals("Place 51.5N 0.1W", first.name)
            assertSame(first, LocationInfoCache.findInfo(first.id))
            val geo = manager.geoCodec.getGeoLocationInfo()
            assertEquals(first.id, geo.locationId)
            assertEquals(first.id, monitor.getVisitedLocationIds().last())
            assertEquals(1, lookups())

            // 330 m away: no download; a waiting request is answered with the known info.
            val stamp = geo.lastCityIdTimestamp
            val near = GeoLocationRequestTask(monitor)
            near.start()
            Thread.sleep(5)
            fix(51.503, -0.1)
            app.run(1)
            assertSame(first, near.info)
            assertTrue(near.isSuccess)
            assertTrue(geo.lastCityIdTimestamp > stamp)
            assertEquals(1, lookups())

            // 33 km away: the new place is downloaded and becomes the latest visited one.
            fix(51.8, -0.1)
            app.run(2)
            assertEquals(2, lookups())
            val second = checkNotNull(monitor.getLocationInfo())
            assertNotEquals(first.id, second.id)
            assertEquals(second.id, geo.locationId)
            assertEquals(listOf(first.id, second.id), monitor.getVisitedLocationIds().takeLast(2))
            // Home moves with the device, and the window shows the new place's weather without a refresh.
            val secondId = second.id
            assertEquals(secondId, manager.fixedHome)
            app.runWhile(30) { app.onGl { weather.current.record?.locationId != secondId } }
            assertEquals(secondId, app.onGl { weather.current.record?.locationId })

            // Leaving a country after over 2 h there loads the old country's info again from the server.
            geo.firstCityIdTimestamp = geo.lastCityIdTimestamp - 3 * 3600000L
            fix(41.5, -0.1)
            app.run(2)
            assertNotEquals(second.countryId, checkNotNull(monitor.getLocationInfo()).countryId)
            assertEquals(3, lookups())
            assertTrue(app.server.requests.toString(), app.server.requests.contains("/location?id=${second.countryId}&client=geoCountry_w"))

            // The last 50 visited places are kept, the oldest dropped first.
            monitor.readVisitedLocations(JsonArray((1..50).map { JsonObject(mapOf("id" to JsonPrimitive("10000000$it"))) }))
            fix(41.9, -0.1)
            app.run(2)
            val visited = monitor.getVisitedLocationIds()
            assertEquals(50, visited.size)
            assertEquals("100000002", visited[0])
            assertEquals(checkNotNull(monitor.getLocationInfo()).id, visited.last())

            // The preload's kind of request takes the known info at once.
            val cached = GeoLocationRequestTask(monitor)
            cached.useCachedInfo = true
            cached.start()
            assertTrue(cached.isSuccess)
            assertSame(monitor.getLocationInfo(), cached.info)
        }
    }
}
