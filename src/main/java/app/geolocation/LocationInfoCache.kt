/*
 * Keeps a process-wide map from location id to LocationInfo, announcing additions on updated and
 * removals on removed. It also batches the deltas that cached infos apply. Each cached info's
 * apply() reaches deltaListener, which queues the delta and invalidates the validator. When the
 * validator runs onValidate, notifyChange sends every queued delta as one InfoDeltas on changes
 * and starts a new queue. A district can be added only after its city is cached.
 */
package app.geolocation

import format.LogFormat
import logging.AppLogger
import platform.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObjectEvent
import rs.core.event.Signal
import rs.core.logTagged
import rs.core.thread.Invalidator as Validator
import yo.core.location.LocationKeys as LocationIds

object LocationInfoCache {
    /**
     * Does nothing unless enabled is set; then it checks the platform thread, and most members
     * call it first.
     */
    private fun flush() {
        if (!enabled) return
        Platform.thread.checkThread()
    }

    var changes: Signal = Signal()
        private set
    @JvmField var updated: Signal = Signal()
    @JvmField var removed: Signal = Signal()
    private val cache: MutableMap<String, LocationInfo> = LinkedHashMap<String, LocationInfo>()
    val validator = Validator(this::onValidate, "LocationInfoCache", Platform.thread)
    private var pendingInfos: MutableList<LocationInfoDelta> = ArrayList()

    fun clear2(){
        // Detaches listeners and parents before emptying the map; no removed events are sent.
        for (entry in getInfos().entries){
            entry.value.events.removeAll()
            entry.value.parent = null
        }
        getInfos().clear()
    }

    private fun onValidate() {
        notifyChange()
    }

    fun add2(info: LocationInfo) {
        flush()
        val serverInfo = info.server
        var locationId = info.id
        // The key drops a leading "gn:", e.g. "gn:123" is stored under "123".
        if (locationId.indexOf("gn:") == 0) locationId = locationId.substring(3)
        if (serverInfo.isDistrict) {
            val cityId = LocationIds.normalizeIdOrNull(serverInfo.cityId)
            // A district whose city is not cached throws, with both ids attached to the logged
            // extras.
            if (findInfo(cityId)==null) {
                AppLogger.setExtra("locationId", info.id)
                AppLogger.setExtra("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        getInfos().put(locationId, info)
        info.events.add(deltaListener)
        updated.dispatch(info)
    }

    class InfoDeltas(val infoDeltas: List<LocationInfoDelta>) {
        override fun toString(): String {
            var result = "LocationInfoCache\n"
            for (delta in infoDeltas) {
                result += delta.toString() + "\n"
            }
            return result
        }
    }

    private val deltaListener: EventListener<Event> = object: EventListener<Event> {
        override fun onEvent(value: Event) {
            flush()
            // Relies on the ObjectEvent that LocationInfo.apply dispatches, whose item is the
            // delta.
            val pair = (value as ObjectEvent).item as LocationInfoDelta
            pendingInfos.add(pair)
            validator.invalidate()
        }
    }

    fun remove2(info: LocationInfo) {
        flush()
        val id = LocationIds.normalizeId(checkNotNull(info.id))
        info.events.remove(deltaListener)
        // An id that was not cached logs false and sends no removed event, though the listener is
        // already detached.
        val result = getInfos().remove(id) != null
        logTagged("LocationInfoCache", "remove ${info.id} success $result")
        if (!result) return
        removed.dispatch(info)
    }

    override fun toString(): String {
        flush()
        var result = ""
        for (entry in getInfos().entries) {
            val locationId = LocationIds.denormalizeId((entry.key))
            val info = entry.value
            result += ("\n    " + locationId + ", " + info.name + "\n    " + LogFormat.formatText(info.toString()) + "\n\n\n    ").trimIndent()
        }
        return result
    }

    @JvmStatic
    fun notifyChange() {
        flush()
        // Dispatches even with an empty queue; the list handed out is replaced rather than
        // cleared, so the event keeps its own deltas.
        val event = InfoDeltas(pendingInfos)
        pendingInfos = ArrayList()
        changes.dispatch(ObjectEvent("change",event))
    }

    @JvmStatic
    fun getLocationIds(): Set<String> {
        flush()
        val result = HashSet<String>()
        // Keys are turned back into external form with denormalizeId.
        for (id in getInfos().keys) result.add(LocationIds.denormalizeId(id))
        return result
    }

    @JvmStatic
    fun getInfo(id: String): LocationInfo {
        // Throws when the id is null or not cached.
        return checkNotNull(findInfo(id))
    }

    @JvmStatic
    fun getInfos(): MutableMap<String, LocationInfo> {
        flush()
        return cache
    }

    @JvmStatic
    fun findInfo(locationId: String?): LocationInfo? {
        flush()
        locationId?:return null
        return getInfos()[LocationIds.normalizeId(locationId)]
    }

    var deferred = false
    private var enabled = false

    init {
        flush()
    }


    /**
     * The cached info of a location id, "gn:" prefix or not; null when it is not cached.
     */
    fun get(locationId: String?): LocationInfo? = findInfo(locationId)
}
