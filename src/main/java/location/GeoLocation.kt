package location

/**
 * A device location fix: degrees, altitude in meters and accuracy in meters (NaN when unknown).
 */
class GeoLocation(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val altitude: Double = Double.NaN,
    @JvmField val accuracy: Float = Float.NaN,
) {
    override fun toString(): String = "GeoLocation($latitude, $longitude, altitude=$altitude, accuracy=$accuracy)"

    companion object {
        @JvmStatic
        fun of(l: android.location.Location): GeoLocation = GeoLocation(
            l.latitude,
            l.longitude,
            if (l.hasAltitude()) l.altitude else Double.NaN,
            if (l.hasAccuracy()) l.accuracy else Float.NaN,
        )
    }
}
