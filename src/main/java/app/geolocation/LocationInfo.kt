/*
 * Holds one location's settings on top of a ServerInfo and answers country-based questions from
 * that server's name. The settings are a custom name, landscape, provider id per request type,
 * season id, station, parent and auto/demo flags. Most setters flag a lazily created
 * LocationInfoDelta only when the value really changes. apply() then dispatches that delta once on
 * events and drops it, so a batch of edits yields a single event. Country and region ids are
 * parsed lazily from the slash-separated server name, so a server must be set before their first
 * read. readJson/writeJson map the same fields to and from JSON, and copyFrom/copy clone them.
 */
package app.geolocation

import jsonutil.JsonElements
import platform.BuildFlags
import regions.Region
import sampling.CountryInfo
import sampling.Sampler
import logging.AppLogger
import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Event
import rs.core.event.ObjectEvent
import rs.core.event.Signal
import rs.core.json.JsonUtil
import rs.core.logInfo
import rs.core.thread.ThreadBound
import rs.core.thread.ThreadController
import yo.core.location.LocationKeys as LocationIds

class LocationInfo : ThreadBound {
    /**
     * Each apply() that finds pending changes dispatches one ObjectEvent here whose item is the
     * LocationInfoDelta.
     */
    @JvmField var events = Signal()
    /**
     * Null until setServer runs; the server getter throws while it is null, so hasServer is the
     * non-throwing test.
     */
    private var serverInfo: ServerInfo? = null
    private var customName: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    private var seasonId: String? = null
    /**
     * Pending change record: created by the first getDelta() after an apply() and cleared by the
     * next apply().
     */
    private var delta: LocationInfoDelta? = null

    /**
     * Lazy values are computed once, so they reflect the server name at first read; e.g. server
     * name "A/B/C" fixes countryId to "A" and regionId to "B" even if the server is later
     * replaced.
     */
    val sampler: Sampler by lazy { createSampler() }
    val countryId: String by lazy { computeCountryId() }

    private val regionId: String? by lazy { computeRegionId() }

    val version: Int by lazy { computeVersion() }

    /**
     * A null server leaves the info without one; readJson installs an empty ServerInfo before
     * reading.
     */
    constructor(server: ServerInfo?) : super() {
        if (server != null) setServer(server)
    }

    constructor(server: ServerInfo?, thread: ThreadController?) : super(thread) {
        if (server != null) setServer(server)
    }

    /**
     * Takes the text between the first and second slash: "A/B/C" gives "B", while "A/B" or "A"
     * give null because a slash is missing.
     */
    private fun computeRegionId(): String? {
        assertThread()
        val first = getServerName().indexOf("/")
        val second = if (first != -1) {
            getServerName().indexOf("/", first + 1)
        } else {
            -1
        }
        return if (first == -1 || second == -1) {
            null
        } else {
            return getServerName().substring(first + 1, second)
        }
    }

    /**
     * Takes everything before the first slash: "A/B" gives "A"; a name without a slash throws, so
     * countryId cannot be read for such a server.
     */
    private fun computeCountryId(): String {
        assertThread()
        val i = getServerName().indexOf("/")
        if (i == -1) {
            throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        }
        return getServerName().substring(0, i)
    }

    /**
     * h must be non-null; the previous server is detached as an inter-thread child before the new
     * one is attached.
     */
    private fun setServer(h: ServerInfo?) {
        serverInfo?.let {
            removeInterThreadChild(it)
        }
        serverInfo = checkNotNull(h)
        addInterThreadChild(h)
    }

    private fun createSampler(): Sampler {
        assertThread()
        return Sampler()
    }

    private fun computeVersion(): Int {
        assertThread()
        val countryId = LocationIds.normalizeId(this.countryId)
        val specialIds = SpecialIds.countryIds
        if (specialIds.toList().contains(countryId)) return 2
        return 2
    }

    /**
     * Delegates to the server, so it throws when no server is set; getDelta depends on it.
     */
    val id: String
        get() {
            assertThread()
            return server.id

        }

    /**
     * Fixed month/day per listed country built via TimeUtils.createTime, 0 for any other;
     * isInSeason case 5 checks it with TimeUtils.isUnset before comparing.
     */
    private val seasonStart: Long
        get() {
            assertThread()
            return when (countryId) {
                "6251999" -> TimeUtils.createTime(2000, 7, 1)
                "6252001" -> TimeUtils.createTime(2000, 7, 4)
                "2017370" -> TimeUtils.createTime(2000, 6, 12)
                else -> 0L
            }
        }
    /**
     * The custom name wins over the server name; assigning any different value, even one equal to
     * the server name, stores it as custom and flags the delta.
     */
    var name: String
        get() {
            assertThread()
            return customName ?: server.name
        }
        set(name) {
            assertThread()
            if (customName == name) return
            customName = name
            getDelta().changed = true
        }

    /**
     * Looked up by country id; null when Titles.titles has no entry.
     */
    val title: String?
        get() = Titles.titles[countryId]

    /**
     * Non-null only for a district, and then it is this info's own name.
     */
    val districtName: String?
        get() {
            assertThread()
            return if (server.isDistrict) name else null
        }

    /**
     * For a district, the parent's name, falling back to its own name when no parent is set; for
     * anything else, its own name.
     */
    val parentName: String
        get() {
            assertThread()
            val name = this.name
            if (!server.isDistrict) return name
            return parent?.name ?: name
        }

    /**
     * Example: a district named "X" whose parent is "Y" gives "Y, X"; a non-district gives just
     * its name.
     */
    val displayName: String
        get() {
            assertThread()
            val parentName = this.parentName
            val districtName = this.districtName ?: return parentName
            return "${parentName}, ${districtName}"
        }

    /**
     * Reads server.offset, the same value getDemoStart converts to a time.
     */
    val scale: Float get() {
        assertThread()
        return server.offset
    }


    /**
     * Fixed factor for the listed country ids, 0.01 for any other.
     */
    fun getScale2(): Float {
        return when {
            countryId == "2635167" -> 0.1f
            countryId == "3175395" -> 0.1f
            countryId == "6252001" -> 0.3f
            countryId == "3017382" -> 0.3f
            countryId == "3562981" -> 0.8f
            else -> 0.01f
        }
    }

    /**
     * Goes up one level only: returns the parent itself, not the parent's root.
     */
    fun getRoot(): LocationInfo {
        assertThread()
        return parent ?: this
    }

    /**
     * The literal string "null" is logged as an exception and ignored, keeping the old value;
     * writeJson would throw if it were stored.
     */
    var landscape: String? = null
        get() {
            assertThread()
            return field
        }
        set(id) {
            assertThread()
            if (id == "null") {
                AppLogger.logException(IllegalStateException("landscape id is null string"))
                return
            }

            if (field == id) return
            field = id
            getDelta().changed = true
        }

    /**
     * "nowcasting" always maps to a fixed provider; an unknown request id throws through error().
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                error("Unexpected requestId=$requestId")
            }
        }
    }

    /**
     * "default" and "" both mean null; only "current" and "forecast" are stored, and any other
     * request id ends in error(), an unknown one already inside getProviderId.
     */
    fun setProviderId(requestId: String, providerId: String?) {
		var providerId = providerId
		if (providerId == "default" || providerId == "") {
            providerId = null
        }

        assertThread()

        if (providerId == "") {
            throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
        }

        // An unchanged value returns before the delta is flagged.
        if (getProviderId(requestId) == providerId) {
            return
        }

        when (requestId) {
            "current" -> {
                currentProviderId = providerId
            }
            "forecast" -> {
                forecastProviderId = providerId
            }
            else -> {
                error("Unexpected providerId=$providerId")
            }
        }
        getDelta().changed = true
    }

    fun getSeasonId(): String? {
        assertThread()
        return seasonId
    }

    /**
     * checkNotNull throws IllegalStateException when no server is set.
     */
    val server: ServerInfo
        get() = checkNotNull(serverInfo)

    fun getRegion(): Region {
        assertThread()
        return server.region
    }

    /**
     * Compared by identity, so an equal but distinct station still counts as a change; it flags
     * stationChanged rather than changed.
     */
    var station: Station? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field === value) return
            field = value
            getDelta().stationChanged = true
        }

    fun hasCustomName(): Boolean {
        assertThread()
        return customName != null
    }

    fun isSpecialId(): Boolean {
        return countryId == "630336"
    }

    val isSpecial: Boolean
        get() {
            assertThread()
            val countryId = this.countryId
            // True for the isSpecialDate or isSpecialOther countries as well as the listed ids.
            return isSpecialDate() || isSpecialOther() || countryId == "630336" || countryId == "617790" || countryId == "1522867" || countryId == "1512440" || countryId == "1527747" || countryId == "1218197" || countryId == "1220409" || countryId == "614540" || countryId == "174982" || countryId == "587116" || countryId == "614540"
        }


    /**
     * Special location except "other"
     */
    fun isSpecialNotOther(): Boolean {
        // Excludes only the isSpecialOther country; every other special case still passes.
        return isSpecial && !isSpecialOther()
    }

    fun getServerName(): String {
        assertThread()
        return server.serverName
    }

    fun getCountryInfo(): CountryInfo {
        assertThread()
        return server.countryInfo
    }

    /**
     * A NaN offset yields 0; otherwise the offset goes through TimeUtils.toTime.
     */
    fun getDemoStart(): Long {
        assertThread()

        val demo = server.offset
        if (demo.isNaN()) return 0L
        return TimeUtils.toTime(demo)
    }

    fun hasServer(): Boolean {
        assertThread()
        return serverInfo != null
    }

    /**
     * Moves the shared lazy sampler to time l and leaves it there; true only when the sampled
     * value is strictly above 10.0.
     */
    fun hasForecastAt(l: Long): Boolean {
        assertThread()
        sampler.setTime(l)
        val forecastTemperature = sampler.sample(getCountryInfo())
        return forecastTemperature.value > 10.0
    }

    val isSpecialOrSeason: Boolean
        get() {
            return isSpecial || countryId == "294640"
        }

    /**
     * @param y date and time
     */
    fun isInSeason(y: Long, seasonNumber: Int): Boolean {
        assertThread()

        // Months and days are as numbered by TimeUtils; e.g. case 1 matches month 9 from day 29 or
        // month 10 day 1, case 4 always matches, and case 5 matches seasonStart's month and day,
        // ignoring the year; unknown numbers give false.
        when (seasonNumber) {
            1 -> {
                val day = TimeUtils.getDayOfMonth(y)
                val month = TimeUtils.getMonth(y)
                return month == 9 && day >= 29 || month == 10 && day == 1
            }
            2 -> {
                val day = TimeUtils.getDayOfMonth(y)
                val month = TimeUtils.getMonth(y)
                return month == 1 && day >= 12 && day <= 14
            }
            3 -> {
                val day = TimeUtils.getDayOfMonth(y)
                val month = TimeUtils.getMonth(y)
                return month == 3 && day == 1
            }
            4 -> {
                return true
            }
            5->{
                val seasonStart = seasonStart
                if (TimeUtils.isUnset(seasonStart)) return false
                val month = TimeUtils.getMonth(seasonStart)
                val weekOfSeason = TimeUtils.getDayOfMonth(seasonStart)
                val testMonth = TimeUtils.getMonth(y)

                return testMonth == month && TimeUtils.getDayOfMonth(y) == weekOfSeason
            }
            else -> return false
        }
    }

    fun isSpecialRegion(): Boolean {
        // regionId is null for server names without two slashes, and then only the country test
        // can match.
        return countryId == "130758" || regionId == "703883" || regionId == "694422" || regionId == "702657" || regionId == "709716" || regionId == "687699" || regionId == "706442"
    }

    fun isSpecialGroup(): Boolean {
        // Matches a subset of the region ids isSpecialRegion accepts, so a true here implies a
        // true there.
        return regionId == "702657" || regionId == "709716" || regionId == "687699" || regionId == "706442"
    }

    fun isSpecialDate(): Boolean {
        return countryId == "2017370"
    }

    fun isSpecialOther(): Boolean {
        assertThread()
        return countryId == "690791"
    }

    fun isDemoSeason(): Boolean {
        assertThread()
        return countryId == "6252001"
    }

    fun isSeasonDay(gmtMillis: Long): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfWeek(gmtMillis)
        val countryId = this.countryId
        // Day numbers come from TimeUtils.getDayOfWeek: countries in SpecialIds.weekendCountryIds
        // match 6 or 7, all others 7 or 1.
        return if (SpecialIds.weekendCountryIds.contains(countryId)) day == 6 || day == 7 else day == 7 || day == 1
    }

    fun readJson(o: JsonElement): Boolean {
        assertThread()
        // Returns false only when the server part is rejected, and then no other field has been
        // touched.
        if (serverInfo == null) setServer(ServerInfo(null, null))
        if (!server.readJson(JsonUtil.getObject(o, "server"))) return false
        // Provider ids and the custom name are assigned directly, while auto, landscape, seasonId,
        // demo and station go through their setters, so the landscape "null" guard applies here
        // too.
        isAuto = JsonUtil.getBoolean(o, "auto", false)
        customName = JsonUtil.getString(o, "name")
        landscape = JsonUtil.getString(o, "landscape")
        currentProviderId = JsonUtil.getString(o, "currentProviderId")
        forecastProviderId = JsonUtil.getString(o, "forecastProviderId")
        if ("" == currentProviderId) currentProviderId = null
        if ("" == forecastProviderId) forecastProviderId = null
        setSeasonId(JsonUtil.getString(o, "seasonId"))
        isDemo = JsonUtil.getBoolean(o, "demo", false)
        val stationNode: JsonObject? = JsonUtil.getObject(o, "station")

        // Debug-only trace for a station node that is present but empty.
        if (BuildFlags.isDebug && stationNode != null && stationNode.isEmpty()) {
            logInfo("readJson: empty station node for $id")
        }

        station = Station.fromJson(stationNode)
        // Flagged even when nothing differed, so the next apply() always dispatches after a read.
        getDelta().changed = true

        return true
    }

    fun getDelta(): LocationInfoDelta {
        assertThread()
        val delta = delta
        if (delta != null) return delta
        // The delta is keyed by id, so a server must be set before any change is flagged.
        val result = LocationInfoDelta(id)
        this.delta = result
        return result
    }

    /**
     * Unlike the name setter, this neither asserts the thread nor flags the delta.
     */
    fun clearCustomName() {
        customName = null
    }

    fun getEffectiveId(): String {
        assertThread()
        // The server's city id when present, otherwise this location's own id.
        val effectId = server.cityId
        return effectId ?: id
    }

    var isAuto: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            // Unlike most setters, this one does not flag the delta.
            assertThread()
            if (field == value) return
            field = value
        }

    var parent: LocationInfo? = null
        set(value) {
            if (field == value) return
            field?.let {
                removeInterThreadChild(it)
            }
            value?.let {
                addInterThreadChild(it)
            }
            field = value
            getDelta().changed = true
        }

    fun copyFrom(ob: LocationInfo) {
        assertThread()
        // Overwrites this info's existing server; customName and provider ids are assigned
        // silently, while the other fields go through setters that flag the delta when their value
        // changes.
        server.copyFrom(ob.server)
        customName = ob.customName
        this.isAuto = ob.isAuto
        landscape = ob.landscape
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        this.isDemo = ob.isDemo
        // The parent is copied only when ob is a district that has one; otherwise it is cleared.
        this.parent = if (ob.server.isDistrict&&ob.parent!=null) ob.parent!!.copy() else null
        this.station = ob.station?.copy()
    }

    fun apply() {
        assertThread()
        val delta = this.delta ?: return
        val event = ObjectEvent(Event.defaultType(), delta)
        // The delta is cleared before dispatch, so listeners that modify this info start a fresh
        // delta instead of altering the one being delivered.
        this.delta = null
        events.dispatch(event)
    }

    var isDemo: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }

    fun setSeasonId(value: String?) {
        assertThread()
        if (seasonId == value) return
        seasonId = value
        getDelta().changed = true
    }

    fun copy(): LocationInfo {
        assertThread()
        // Starts from an empty ServerInfo, which copyFrom then fills from this object's server.
        val result = LocationInfo(ServerInfo())
        result.copyFrom((this))
        return result
    }

    fun toJsonString(): String {
        // Compact form of writeJson's output, whereas toString uses the formatted form plus extra
        // lines.
        var result = LinkedHashMap<String, JsonElement>()
        writeJson(result)
        return JsonUtil.stringify(JsonObject(result))
    }

    override fun toString(): String {
        assertThread()
        var result = LinkedHashMap<String, JsonElement>()
        writeJson(result)
        var text = JsonUtil.stringifyFormatted(JsonObject(result))
        text += "\nlandscapeId=" + this.landscape
        text += "\nisDistrict()=" + server.isDistrict

        text += "\ncityId=" + LocationIds.normalizeIdOrNull(server.cityId)
        return text
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        var serverNode = LinkedHashMap<String, JsonElement>()
        // The server node is attached to map first and filled afterwards by server.writeJson.
        JsonUtil.put(map, "server", JsonObject(serverNode))
        server.writeJson(serverNode)
        // auto is written as the string "true" and only when set.
        if (this.isAuto) JsonUtil.putString(map, "auto", "true")
        // Throws after the server and auto entries are already in map.
        if (this.landscape == "null") {
            throw IllegalStateException("myLandscapeId is null string")
        }
        JsonUtil.putString(map, "name", customName)
        JsonUtil.putString(map, "landscape", this.landscape)
        JsonUtil.putString(map, "currentProviderId", currentProviderId)
        JsonUtil.putString(map, "forecastProviderId", forecastProviderId)
        JsonUtil.putString(map, "seasonId", getSeasonId())
        JsonUtil.putBoolean(map, "demo", this.isDemo, false)

        station?.let {
            var stationNode = LinkedHashMap<String, JsonElement>()
            JsonUtil.put(map, "station", JsonObject((stationNode)))
            it.writeJson(stationNode)
         }
    }

    companion object {
        /**
         * Returns null when the text fails to parse or its server data is rejected. The raw text is attached to the logged
         * error.
         */
        fun parse(s: String): LocationInfo? {
            val json: JsonElement
            try {
                json = checkNotNull(JsonUtil.parse(s))
            } catch (e: Exception) {
                AppLogger.setExtra("json", s)
                AppLogger.logException(e)
                return null
            }
            // The parsed root is read as an object by an info with no server and no thread
            // controller; readJson supplies the server.
            val serverNode = JsonElements.asObject(json)
            val info = LocationInfo(null, null)
            if (!info.readJson(serverNode)) return null
            return info
        }
    }

    /**
     * Whether the location is in the app's home country, Ukraine (GeoNames 690791).
     */
    fun isDomestic(): Boolean = LocationIds.normalizeId(countryId) == "690791"

    /**
     * Whether weather radar covers the location; a district takes its city's coverage.
     */
    fun hasRadar(): Boolean = getRoot().getRegion().isRadarSupported
}
