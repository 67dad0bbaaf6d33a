/*
 * Shows the weather stations near a location given in the screen arguments and loads current
 * weather for each station on demand. loadStations either starts a JSON task or, when coordinates
 * are missing, shows only the cached current station. StationsLoadListener then fills items, with
 * that station first, and reports the outcome through state and loadListener. loadWeatherFor
 * starts one WeatherLoader per station id, which is tracked in pendingLoads until
 * applyWeatherResult stores a WeatherSnapshot in weatherByStation and notifies itemListener.
 * selectedStationId is mirrored onto the items' isSelected flags, so listeners should be set
 * before loading starts.
 */
package app.weather.stations

import app.geolocation.LocationInfo
import app.geolocation.LocationInfoCache
import app.geolocation.Station

import weather.WeatherRequest
import weather.WeatherMapper
import weather.WeatherCache
import weather.WeatherLoader
import weather.WeatherDefaults
import request.WeatherRequestFactory

import time.TimeUtils
import time.DurationFormatter

import args.StationListArguments

import logging.AppLogger

import loading.LoadState

import rs.core.RsError
import rs.core.logDebug
import rs.core.logInfo
import rs.core.event.EventListener
import rs.core.json.JsonLoadTask
import rs.core.json.JsonUtil
import rs.core.task.TaskEvent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StationListController(private val arguments: StationListArguments) {

    private val items = ArrayList<StationListItem>()
    private val weatherCache = WeatherCache()
    private val weatherBuilder = WeatherRequestFactory()
    /**
     * In-flight weather loads, keyed by station id or "" when the id is null; an entry is added
     * before its loader starts and removed when its result arrives.
     */
    private val pendingLoads = HashMap<String, WeatherLoader>()
    /**
     * Snapshots keyed by the id of the item that was updated; while an id is present,
     * loadWeatherFor skips that station, and nothing here clears the map.
     */
    private var weatherByStation: MutableMap<String?, WeatherSnapshot> = LinkedHashMap()
    private var selectedStationId: String = ""
    private var state: LoadState = LoadState.DEFAULT
    private var loadTask: JsonLoadTask? = null
    private var restartPending = false

    private var itemListener: ((StationListItem) -> Unit)? = null
    private var loadListener: (() -> Unit)? = null
    private var lockedSelection: Boolean = false

    /**
     * Set to true on the first differing id and never reset, so every later call re-syncs the item
     * flags, even when the id is unchanged.
     */
    private var selectionChanged = false

    init {
        // Items are still empty here, so this only stores the cached station's id (or "") and
        // calls no listener.
        setSelectedStationId(getStationRecord().station?.id ?: "")
        logInfo("StationListController", "init: selectedStationId=$selectedStationId")
    }

    fun getItems(): List<StationListItem> = items

    /**
     * checkNotNull throws IllegalStateException when the argument is absent, and init reaches this
     * call, so construction fails without it.
     */
    private fun getExtraCityId(): String = checkNotNull(arguments.getString("extraCityResolvedId"))

    private fun getStationRecord(): LocationInfo = LocationInfoCache.getInfo(getExtraCityId())

    /**
     * NaN marks a missing coordinate; loadStations tests both coordinates with isNaN.
     */
    private fun getExtraLatitude(): Double = arguments.getDouble("extraLatitudeId", Double.NaN)

    private fun getExtraLongitude(): Double = arguments.getDouble("extraLongitudeId", Double.NaN)

    private fun isExtraNight(): Boolean = arguments.getBoolean("extraIsNight", false)

    fun getLoadListener(): (() -> Unit)? = loadListener

    fun setLoadListener(value: (() -> Unit)?) {
        loadListener = value
    }

    fun getState(): LoadState = state
    fun setState(value: LoadState) {
        this.state = value
    }

    fun setItemListener(value: ((StationListItem) -> Unit)?) {
        itemListener = value
    }

    fun getSelectedStationId(): String = selectedStationId
    fun setSelectedStationId(value: String) {
        if (value != selectedStationId) selectionChanged = true

        // Clears every selected item, then selects the item whose id equals value, calling
        // itemListener for each item that changed. For example, with A selected and B not, setting
        // "B" gives two callbacks. If no item matches, none stays selected but value is still
        // stored.
        if (selectionChanged) {
            val selected = items.filter { it.isSelected }
            for (y in selected) {
                y.isSelected = false
                itemListener?.invoke(y)
            }
            val target = items.find { it.id == value }
            if (target != null) {
                target.isSelected = true
                itemListener?.invoke(target)
            }
        }
        selectedStationId = value
    }

    fun clearCallbacks() {
        loadListener = null
        itemListener = null
    }

    private val stationsListener = StationsLoadListener()

    fun loadStations() {
        logInfo("StationListController", "loadStationsAsync")
        // Cancelling the old task and clearing items first keeps rows from an earlier request out
        // of the new list.
        loadTask?.cancel()
        items.clear()

        val lat = getExtraLatitude()
        val lon = getExtraLongitude()
        // Without both coordinates, the list holds only the cached current station, or nothing if
        // the cache has none, and SUCCESS is reported synchronously.
        if (lat.isNaN() || lon.isNaN()) {
            logInfo("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentStation(items)
            state = LoadState.SUCCESS
            loadListener?.invoke()
            return
        }
        loadStationsByLocation()
    }

    fun loadWeatherFor(item: StationListItem) {
        val id = item.id
        // Skips stations that already have a snapshot or a pending load. With lockedSelection set,
        // only the first load of the controller's life can start.
        if (weatherByStation.containsKey(id)) return
        if (pendingLoads.containsKey(id)) return
        if (lockedSelection && (weatherByStation.isNotEmpty() || pendingLoads.isNotEmpty())) {
            return
        }
        loadWeather(item)
    }

    private fun loadStationsByLocation() {
        // stationsListener is attached before start so the finish event reaches it, and PROGRESS
        // is reported before the request runs.
        val locationId = StationItemFactory.factory.buildLocationId(getExtraLatitude(), getExtraLongitude())
        val task = JsonLoadTask(locationId)
        task.isManual = true
        task.onFinishSignal.add(stationsListener)
        state = LoadState.PROGRESS
        loadListener?.invoke()
        task.start()
        loadTask = task
    }

    // Builds placeholder stations into a local list and only reports success.
    private fun loadDemoStations() {
        // The loop runs for i from 1 to 10, giving ten placeholder items.
        val list = ArrayList<StationListItem>()
        var i = 1
        val n = 11
        while (i < n) {
            val y = StationListItem("id-" + i, "name-" + i, "provider-" + i, checkNotNull(Station.fromJson(JsonObject(emptyMap()))))
            y.subtitle = ("summary-$i")
            list.add(y)
            i++
        }
        state = LoadState.SUCCESS
        loadListener?.invoke()
    }

    private fun addCurrentStation(list: MutableList<StationListItem>) {
        val y = getStationRecord()
        val station = y.station ?: return
        // Takes the record's provider for "current" and defaults to "metar".
        val provider = getStationRecord().getProviderId("current") ?: "metar"
        val name = station.name
        // The subtitle is blank when the description only repeats the name.
        val description = if (name == station.description) "" else station.description
        // checkNotNull throws if the cached station has no id. Placeholder stations are marked
        // non-removable.
        val result = StationListItem(checkNotNull(station.id), name ?: "", provider, station)
        result.subtitle = (description)
        result.isSelected = (true)
        result.isRemovable = (!station.isPlaceholder)
        result.location = station.location
        list.add(result)
    }

    private inner class StationsLoadListener : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            logInfo("StationListController", "onStationsLoadFinish")
            // loadTask is cleared only further down on the success path, so after an error it
            // stays set and this listener stays registered.
            val task = checkNotNull(loadTask)
            val error: RsError? = task.getError()
            if (restartPending) {
                loadDemoStations()
                return
            }
            items.clear()
            // On error, the event is consumed and the list falls back to the current station alone
            // with state ERROR.
            if (error != null) {
                logInfo("StationListController", "onLoadFinish(), error..." + error.getDetails())
                value.consume()
                addCurrentStation(items)
                state = LoadState.ERROR
                loadListener?.invoke()
                return
            }
            val currentTask = loadTask
            if (currentTask != null) {
                currentTask.onFinishSignal.remove(this)
                loadTask = null
            }
            // A cancelled task leaves items empty and calls no listener.
            if (task.isCancelled()) return

            val json: JsonElement = checkNotNull(task.getJson())
            val response = json.jsonObject
            val seen = HashSet<String>()
            val element = JsonUtil.getElement(response, "station")
            // "station" may be an array or a single object. A single object is wrapped so one loop
            // handles both cases, and an absent element leads to the ERROR fallback below.
            val array: JsonArray? = when {
                element is JsonArray -> element
                element != null -> JsonArray(listOf(element.jsonObject))
                else -> null
            }
            if (array != null) {
                val list = ArrayList<StationListItem>()
                addCurrentStation(list)
                // The current-station row, found only when its id equals the selected id.
                val sessionItem = list.find { it.id == getSelectedStationId() }
                val sessionStation: Station? = sessionItem?.station
                var i = 0
                val n = array.size
                while (i < n) {
                    // The cast throws ClassCastException if an array entry is not an object.
                    val obj = array[i] as JsonObject
                    val providerId = JsonUtil.getString(obj, "id") ?: ""
                    // Entries are de-duplicated by their JSON "id", and entries without one all
                    // share "", so only the first of those is kept. For example, ids [a, a, b]
                    // yield rows a and b.
                    if (!seen.contains(providerId)) {
                        seen.add(providerId)
                        val y = StationItemFactory.factory.fromJson(obj)
                        val station = Station.fromJson(obj)
                        if (station != null) {
                            // A response entry for the selected current station refreshes that
                            // row's station instead of adding a second row. Entries that
                            // Station.fromJson rejects are dropped.
                            if (sessionItem != null && sessionStation != null && sessionStation.id == station.id) {
                                sessionItem.station = station
                            } else {
                                y.station = station
                                list.add(y)
                            }
                        }
                    }
                    i++
                }
                items.addAll(list)
                logInfo("StationListController", "onStationsLoadFinish: stations " + list.size)
                state = LoadState.SUCCESS
                loadListener?.invoke()
                return
            }
            addCurrentStation(items)
            state = LoadState.ERROR
            loadListener?.invoke()
        }
    }

    private fun loadWeather(item: StationListItem) {
        logDebug("StationListController", "loadWeather: item=$item")
        val stationId = item.id
        // A null id maps to the "" key, which allows only one such load at a time.
        val pendingKey = stationId ?: ""
        if (pendingKey in pendingLoads) return
        val weatherRequest = WeatherRequest(getExtraCityId(), "current", item.provider)
        weatherRequest.source = "stationsList"
        weatherRequest.isManual = true
        if (!stationId.isNullOrEmpty()) {
            weatherRequest.setStationId(stationId)
        }
        val loader = WeatherLoader(weatherRequest)
        // addOnce runs the handler a single time for this loader's finish.
        loader.onFinishSignal.addOnce(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                applyWeatherResult(loader, item)
            }
        })
        // The entry is stored before start, so applyWeatherResult finds the key even if the loader
        // finishes at once.
        pendingLoads.put(pendingKey, loader)
        loader.start()
    }

    private fun applyWeatherResult(loader: WeatherLoader, item: StationListItem) {
        val request = loader.request
        // The key comes from the request's stationId. A result whose key is no longer pending is
        // ignored.
        val pendingKey = request.stationId ?: ""
        if (!pendingLoads.containsKey(pendingKey)) return
        pendingLoads.remove(pendingKey)
        // If items were cleared, for example by a reload, the result is dropped even though its
        // pending entry is already removed.
        if (items.size == 0) return
        if (!loader.isSuccess()) {
            // A failed load still stores a snapshot with the default status and null info, so
            // loadWeatherFor does not retry that station.
            applyWeatherData(request.locationId, checkNotNull(request.stationId), null)
            itemListener?.invoke(item)
            return
        }
        val json = checkNotNull(loader.getJson())
        val response = json.jsonObject
        val weatherJson = JsonUtil.getObject(response, "weather")
        applyWeatherData(request.locationId, checkNotNull(request.stationId), weatherJson)
        itemListener?.invoke(item)
    }

    private fun applyWeatherData(location: String?, stationId: String, weatherResponse: JsonObject?) {
        // Starts from the first row (items is non-empty, as applyWeatherResult checks) and
        // searches by station id only when location is non-empty.
        var y = items[0]
        if (!location.isNullOrEmpty()) {
            val found = items.find { it.station?.id == stationId }
            if (found != null) y = found
        }
        val snapshot = WeatherSnapshot()
        snapshot.info = null
        snapshot.status = WeatherDefaults.instance.defaultStatus()
        if (weatherResponse != null) {
            weatherCache.load(weatherResponse)
            snapshot.info = WeatherMapper.map(weatherCache, false)
            snapshot.status = weatherBuilder.build(weatherCache, isExtraNight())
            val weatherInfo = weatherCache.info
            val updateTime = weatherInfo.updateTime
            // An updateTime of 0 is treated as missing: the error is logged and updateText and
            // isOutdated stay unchanged.
            if (updateTime == 0L) {
                val error: RuntimeException =
                    IllegalStateException("StationsListActivity, updateTime is null")
                AppLogger.logError(error)
            } else {
                val now = TimeUtils.now()
                // For example, if the update was two hours ago, ms is 7,200,000 and seconds is
                // 7200. That exceeds one hour (3,600,000 ms), so the row is marked outdated.
                val ms = now - updateTime
                val seconds = ms / 1000L
                val text = DurationFormatter.format(seconds)
                y.updateText = text
                y.isOutdated = ms > 3_600_000L
            }
        }
        y.setSnapshot(snapshot)
        // The snapshot is keyed by the id of the row actually updated, which is the first row when
        // no station id matched.
        weatherByStation[y.id] = snapshot
        logDebug("StationListController", "onWeatherLoaded: " + y + ", success=" + (weatherResponse != null))
    }
}
