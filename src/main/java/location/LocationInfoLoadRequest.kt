package location

/**
 * What to load: a location by id, or the location at coordinates. [requestKey] names the client
 * asking, [source] the part of the app; a request with [cacheAllowed] off always asks the server.
 */
class LocationInfoLoadRequest private constructor(
    val locationId: String?,
    val latitude: Float,
    val longitude: Float,
) {
    constructor(locationId: String) : this(locationId, Float.NaN, Float.NaN)

    constructor(latitude: Float, longitude: Float) : this(null, latitude, longitude)

    /**
     * Neither id nor coordinates: the server answers with the location of the asking address.
     */
    var byAddress = false
        private set

    var requestKey: String? = null
    var cacheAllowed = true
    var source: String? = null

    val isByCoordinates: Boolean
        get() = locationId == null && !byAddress

    companion object {
        fun byAddress(): LocationInfoLoadRequest = LocationInfoLoadRequest(null, Float.NaN, Float.NaN).also { it.byAddress = true }
    }

    override fun toString(): String =
        if (locationId != null) "LocationInfoLoadRequest(id=$locationId)" else "LocationInfoLoadRequest($latitude, $longitude)"
}
