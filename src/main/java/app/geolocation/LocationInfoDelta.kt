package app.geolocation

/**
 * What changed in one location info since its last apply(): its properties, or its station.
 */
class LocationInfoDelta(val locationId: String) {
    @JvmField
    var changed = false

    @JvmField
    var stationChanged = false

    override fun toString(): String = "LocationInfoDelta(id=$locationId, changed=$changed, stationChanged=$stationChanged)"
}
