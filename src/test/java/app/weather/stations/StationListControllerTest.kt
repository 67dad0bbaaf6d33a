/*
 * Drives StationListController against a local LocationWeatherServer. A LocationInfoLoadTask first
 * resolves a place, and its id and server coordinates are passed in a Bundle as
 * StationListArguments. loadStations then fills the list, and loadWeatherFor fetches one station's
 * weather into its item. The first test checks the order, the absence of duplicates, each item's
 * weather and its outdated flag against the server's own station ages. The second checks that a
 * weather answer arriving just before a reload does not stop a later request for the item in the
 * same position. tearDown clears the server URL each test sets and then stops the server.
 */
package app.weather.stations

import android.os.Bundle
import args.StationListArguments
import loading.LoadState
import location.JsonDownloadTask
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.StoreConfig
import testutil.TestFiles
import time.TimeUtils
import weatherserver.LocationWeatherServer
import weatherserver.LocationWeatherServer.WeatherStation

@RunWith(RobolectricTestRunner::class)
class StationListControllerTest {
    private val server = LocationWeatherServer().start()

    @After
    fun tearDown() {
        StoreConfig.setServerUrl(JsonDownloadTask.SERVER_NAME, null)
        server.stop()
    }

    /**
     * A place whose nearby stations include one lagging more than an hour and one up to date.
     */
    private fun placeWithOutdatedStation(): Pair<Float, Float> {
        val now = System.currentTimeMillis()
        // Up to 200 latitudes from 48 to 57.95 in 0.05 steps are tried at longitude 2. The first
        // place with one station last observed over two hours ago and another under one hour ago
        // wins. The two-hour bound keeps the lagging station past the one-hour mark even as time
        // passes before the later check.
        for (i in 0 until 200) {
            val lat = 48f + i * 0.05f
            // Where the server puts the place asked for.
            val cell = LocationWeatherServer.Cell.of(lat.toString().toDouble(), 2.0)
            val stations = WeatherStation.near(cell.latitude, cell.longitude)
            val ages = stations.map { now - it.lastObservation(now) }
            if (ages.any { it > 2 * 3600000L } && ages.any { it < 3600000L }) return lat to 2f
        }
        throw AssertionError("no place found")
    }

    @Test
    fun nearbyStationsListTheCurrentOneFirstWithTheirWeatherAndItsAge() {
        StoreConfig.setServerUrl(JsonDownloadTask.SERVER_NAME, server.url)
        val (lat, lon) = placeWithOutdatedStation()
        val load = LocationInfoLoadTask(LocationInfoLoadRequest(lat, lon))
        load.start()
        TestFiles.runUntil { load.isFinished }
        // If the lookup failed, the task's error is put in the exception message.
        val info = checkNotNull(load.locationInfo) { "error=${load.getError()}" }
        val current = checkNotNull(info.station)

        val extras = Bundle()
        extras.putString("extraCityResolvedId", info.id)
        extras.putDouble("extraLatitudeId", info.server.latitude)
        extras.putDouble("extraLongitudeId", info.server.longitude)
        val controller = StationListController(StationListArguments(extras))
        var loads = 0
        controller.setLoadListener { loads++ }
        controller.loadStations()
        // loadStations returns while still in PROGRESS, so the state is polled until it leaves
        // PROGRESS.
        assertEquals(LoadState.PROGRESS, controller.getState())
        TestFiles.runUntil { controller.getState() != LoadState.PROGRESS }
        assertEquals(LoadState.SUCCESS, controller.getState())
        assertEquals(2, loads)

        val items = controller.getItems()
        assertEquals(current.id, items[0].id)
        assertTrue(items[0].isSelected)
        // The server lists the current station too; it is not listed twice.
        assertEquals(items.size, items.map { it.id }.toSet().size)
        assertEquals(6, items.size)
        assertTrue(items.drop(1).none { it.isSelected })

        val changed = ArrayList<StationListItem>()
        controller.setItemListener { changed.add(it) }
        // Each item's weather is requested. Every item must end with a snapshot, and the item
        // listener must be called once per item.
        for (item in items) controller.loadWeatherFor(item)
        TestFiles.runUntil { items.all { it.snapshot != null } }
        assertEquals(items.size, changed.size)
        val now = TimeUtils.now()
        for (item in items) {
            val snapshot = checkNotNull(item.snapshot)
            assertNotNull(item.toString(), snapshot.info)
            assertNotNull(item.updateText)
            val age = now - checkNotNull(WeatherStation.ofId(item.id)).lastObservation(now)
            // An item counts as outdated when its station's last observation is more than 3600000
            // ms, one hour, before now. The age is computed from the server's WeatherStation data.
            assertEquals(item.toString(), age > 3600000L, item.isOutdated)
        }
        assertTrue(items.any { it.isOutdated })
        assertTrue(items.any { !it.isOutdated })
        // Outdated items give their age in hours, so their update text contains " h".
        assertTrue(items.filter { it.isOutdated }.all { it.updateText!!.contains(" h") })
        // There is exactly one station weather request per item, so no item is fetched twice.
        assertEquals(items.size, server.requests.count { it.startsWith("/station/weather?") })
    }

    @Test
    fun aStationWhoseWeatherCameDuringAReloadGetsItsWeatherAfterIt() {
        StoreConfig.setServerUrl(JsonDownloadTask.SERVER_NAME, server.url)
        val load = LocationInfoLoadTask(LocationInfoLoadRequest(48f, 2f))
        load.start()
        TestFiles.runUntil { load.isFinished }
        val info = checkNotNull(load.locationInfo) { "error=${load.getError()}" }
        val extras = Bundle()
        extras.putString("extraCityResolvedId", info.id)
        extras.putDouble("extraLatitudeId", info.server.latitude)
        extras.putDouble("extraLongitudeId", info.server.longitude)
        val controller = StationListController(StationListArguments(extras))
        controller.loadStations()
        TestFiles.runUntil { controller.getState() != LoadState.PROGRESS }
        // The second item's weather is requested. The test waits until the server has seen that
        // request, and then 300 ms more, so the answer returns before the reload below starts.
        controller.loadWeatherFor(controller.getItems()[1])
        // The weather is answered before the list is emptied for the reload, so it finds no items.
        while (server.requests.none { it.startsWith("/station/weather?") }) Thread.sleep(5)
        Thread.sleep(300)
        controller.loadStations()
        TestFiles.runUntil { controller.getState() != LoadState.PROGRESS }
        val item = controller.getItems()[1]
        controller.loadWeatherFor(item)
        TestFiles.runUntil { item.snapshot != null }
        // Two requests in all: the item at the same position after the reload was fetched again
        // and did not count as already having its weather.
        assertEquals(2, server.requests.count { it.startsWith("/station/weather?") })
    }
}
