package app.geolocation

/**
 * Loads the info of a location id into the cache; clientItem names who asked.
 */
abstract class LocationInfoLoader {
    abstract fun load(locationId: String, clientItem: String)
}
