package app.geolocation

import location.GeoLocation

/**
 * Turns a device location into a LocationInfo, which it hands to the location monitor.
 */
abstract class LocationInfoDownloader {
    abstract fun download(location: GeoLocation, ignoreCache: Boolean)

    /**
     * True while a location waits to be resolved.
     */
    abstract fun hasPendingLocation(): Boolean
}
