/*
 * Holds one location's coordinates, altitude, accuracy, landscape, season, city id timestamps and
 * weather provider ids, and batches edits into a single change notification. Each setter returns
 * early on an equal value; otherwise it records the edit in a lazily created PendingChanges object
 * and flags it major for the non-numeric fields. Nothing is announced until dispatchChanges sends
 * that object on onChange and clears it. Access is checked against the platform thread controller
 * except while readJson fills the fields, and writeJson serializes the same fields back as
 * strings.
 */
package app.location

import app.geolocation.GeoCodec
import platform.Platform
import logging.AppLogger
import time.TimeUtils
import kotlinx.serialization.json.JsonObject
import rs.core.event.DataEvent
import rs.core.event.EventType
import rs.core.event.Signal
import rs.core.json.JsonUtil

/**
 * LocationInfo is a set of location related properties like latutude, longitude etc.
 */
class LocationInfo {
    /**
     * Set by readJson so that the setters it calls skip the thread assertion in ensureReady.
     */
    private var updating = false

    /**
     * Fires once per dispatchChanges call that has pending edits, with a DataEvent carrying the
     * PendingChanges object.
     */
    val onChange = Signal()
    /**
     * Null means nothing has changed since the last dispatch; getPendingChanges creates it on the
     * first edit.
     */
    private var pendingChanges: PendingChanges?  = null
    /**
     * Latitude and longitude start as NaN and change only together, through setCoordinates.
     */
    var latitude = Double.NaN
        get() {
            ensureReady()
            return field
        }
        private set
    var longitude = Double.NaN
        get() {
            ensureReady()
            return field
        }
        private set
    var altitude = Double.NaN
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            // The field is a plain Double, so NaN never equals NaN here, and assigning NaN over
            // NaN still records a pending change; the change is not flagged major.
            if (field == value) return
            field = value
            getPendingChanges()
        }
    var accuracy = Float.NaN
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            getPendingChanges()
        }

    /**
     * Provider ids for the request kinds "current" and "forecast"; readJson and setProviderId
     * store empty strings as null.
     */
    private var forecastProviderId: String? = null
    private var currentProviderId: String? = null

    var landscape: String? = null
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            // Landscape, the override flag, season, location id, timestamps and provider ids mark
            // the change major, while coordinates, altitude and accuracy leave the flag as it is.
            getPendingChanges().major = true
        }

    var isLandscapeOverridesLocation: Boolean = false
        get() {
            return field
        }
        set(value) {
            ensureReady()
            if (this.isLandscapeOverridesLocation == value) return
            field = value
            getPendingChanges().major = true
        }

    var seasonId: String? = null
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            getPendingChanges().major = true
        }

    var locationId: String? = null
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            getPendingChanges().major = true
        }

    /**
     * Stored as Long and round-tripped through TimeUtils.format in writeJson and TimeUtils.parse
     * in readJson.
     */
    var firstCityIdTimestamp: Long = 0L
        get() {
            ensureReady()
            return field
        }

        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            getPendingChanges().major = true
        }

    var lastCityIdTimestamp: Long = 0
        get() {
            ensureReady()
            return field
        }
        set(value) {
            ensureReady()
            if (field == value) return
            field = value
            getPendingChanges().major = true
        }

    // Access check, skipped while readJson() is running
    private fun ensureReady() {
        if (updating) return
        Platform.threadController().assertThread()
    }

    fun writeJson(parent: MutableMap<String, Any?>) {
        ensureReady()
        // Coordinates are written only as a pair, so if either is NaN both keys are left out.
        // Altitude and accuracy are skipped while NaN, but the string fields are passed on even
        // when null.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            JsonUtil.setString(parent, "latitude", GeoCodec.formatLatitude(this.latitude))
            JsonUtil.setString(parent, "longitude", GeoCodec.formatLongitude(this.longitude))
        }
        if (!altitude.isNaN()) {
            JsonUtil.setString(parent, "altitude", GeoCodec.formatValue(this.altitude))
        }
        if (!accuracy.isNaN()) {
            JsonUtil.setString(parent, "accuracy", GeoCodec.formatValue(this.accuracy))
        }
        JsonUtil.setString(parent, "locationId", this.locationId)
        JsonUtil.setString(parent, "firstCityIdTimestamp", TimeUtils.format(this.firstCityIdTimestamp))
        JsonUtil.setString(parent, "lastCityIdTimestamp", TimeUtils.format(this.lastCityIdTimestamp))
        JsonUtil.setString(parent, "landscape", this.landscape)
        JsonUtil.setBoolean(parent, "landscapeOverridesLocation",
            this.isLandscapeOverridesLocation, false)
        JsonUtil.setString(parent, "currentProviderId", this.currentProviderId)
        JsonUtil.setString(parent, "forecastProviderId", this.forecastProviderId)
        JsonUtil.setString(parent, "seasonId", this.seasonId)
    }

    fun dispatchChanges() {
        ensureReady()
        // Returns without dispatching when nothing has changed.
        val localChanges = pendingChanges ?: return

        val e = DataEvent(EventType.change(), localChanges)
        // Cleared before dispatch, so any edits a listener makes go into a fresh PendingChanges
        // that waits for the next dispatchChanges call instead of joining the record being
        // delivered.
        pendingChanges = null
        onChange.dispatch(e)
    }

    /**
     * Returns the existing record or creates one, so a setter's bare call is enough to mark that
     * something changed.
     */
    fun getPendingChanges(): PendingChanges {
        ensureReady()
        var result = pendingChanges
        if (result != null) return result
        result = PendingChanges()
        pendingChanges = result
        return result
    }

    /**
     * Only "current" and "forecast" are recognised; any other id yields null.
     */
    fun getProviderId(requestId: String): String? {
        ensureReady()
        if("current" == requestId) {
            return currentProviderId
        }
        if("forecast" == requestId) {
            return forecastProviderId
        }
        return null

    }

    /**
     * @param overrideJson specify the alternative coordinates object that if defined should override the data in [json]
     *        default is [json]
     * @return false when location data is absent in json, otherwise true
     */
    fun readJson(json: JsonObject?, overrideJson: JsonObject?): Boolean {
        // The setters below still record pending changes, so a caller must call dispatchChanges
        // afterwards to announce what was read.
        updating = true
        json ?: return false
        landscape = JsonUtil.getString(json, "landscape")
        isLandscapeOverridesLocation = JsonUtil.getBoolean(json, "landscapeOverridesLocation",false)
        // Landscape and provider ids always come from json; the override object is used only for
        // the fields read after the swap below.
        currentProviderId = JsonUtil.getString(json, "currentProviderId")
        forecastProviderId = JsonUtil.getString(json, "forecastProviderId")
        if("" == currentProviderId) currentProviderId = null
        if("" == forecastProviderId) forecastProviderId = null
        var json = json
        if (overrideJson != null) json = overrideJson
        var latitude = JsonUtil.getDouble(json, "latitude")
        var longitude = JsonUtil.getDouble(json, "longitude")
        // locationId and the timestamps are read only when both coordinates are present, otherwise
        // they keep their previous values; altitude, accuracy and seasonId are read in either
        // case.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            setCoordinates(latitude, longitude)
            locationId = JsonUtil.getString(json, "locationId")
            firstCityIdTimestamp = TimeUtils.parse(JsonUtil.getString(json, "firstCityIdTimestamp"))
            lastCityIdTimestamp = TimeUtils.parse(JsonUtil.getString(json, "lastCityIdTimestamp"))
        }
        altitude = JsonUtil.getDouble(json, "altitude")
        accuracy = JsonUtil.getFloat(json, "accuracy")
        seasonId = JsonUtil.getString(json, "seasonId")
        updating = false
        // Returns true for any non-null json, even when the coordinates are missing.
        return true
    }

    fun setCoordinates(latitude: Double, longitude: Double) {
        ensureReady()
        // Both values must match to skip, and since NaN never equals itself, the first call on an
        // unset location always goes through; the change is not flagged major.
        if (latitude == this.latitude && longitude == this.longitude) return
        this.latitude = latitude
        this.longitude = longitude
        getPendingChanges()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        ensureReady()
        var pid = providerId
        // An empty id is logged as an exception and then treated as null.
        if("" == providerId) {
            AppLogger.setValue("requestId", requestId)
            AppLogger.logException(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            pid = null
        }
        // Unchanged ids return early. For an unknown requestId getProviderId gives null, so
        // setProviderId("hourly", null) returns quietly while setProviderId("hourly", "x") reaches
        // the throw below.
        if(this.getProviderId(requestId) == pid) return
        when (requestId) {
            "current" -> currentProviderId = pid
            "forecast" -> forecastProviderId = pid
            else -> {
                throw IllegalStateException("Unexpected providerId=" + pid)
            }
        }
        getPendingChanges().major = true
    }

    override fun toString(): String {
        // Every property is read through its checked getter, so the thread rule applies here too.
        ensureReady()
        return "locatoinId=" + locationId + " latitude=" + latitude + "\nlongitude=" + longitude +
        "\naltitude=" + altitude + "\naccuracy=" + accuracy + "\nlandscape=" + landscape +
        "\ncurrentProviderId=" + currentProviderId + "\nforecastProviderId=" + forecastProviderId +
        "\nseasonId=" + seasonId
    }
}
