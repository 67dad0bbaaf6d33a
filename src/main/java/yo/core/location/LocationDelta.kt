package yo.core.location

/**
 * What changed in a location: it was switched to another one, its info changed, or it moved to
 * another country or region.
 */
class LocationDelta(
    @JvmField val switched: Boolean = false,
    @JvmField val infoChanged: Boolean = false,
    @JvmField val countryChanged: Boolean = false,
    @JvmField val regionChanged: Boolean = false,
) {
    override fun toString(): String =
        "LocationDelta(switched=$switched, infoChanged=$infoChanged, countryChanged=$countryChanged, regionChanged=$regionChanged)"
}
