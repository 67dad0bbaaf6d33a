package yo.core.location

/**
 * What changed in the location manager: the selected location, the region, the home location,
 * or a location's landscape binding.
 */
class LocationManagerDelta(
    private val locationChanged: Boolean = false,
    private val regionChanged: Boolean = false,
    private val homeChanged: Boolean = false,
    private val bindingChanged: Boolean = false,
) {
    fun isLocationChanged(): Boolean = locationChanged

    fun isRegionChanged(): Boolean = regionChanged

    fun isHomeChanged(): Boolean = homeChanged

    fun isBindingChanged(): Boolean = bindingChanged

    fun isEmpty(): Boolean = !locationChanged && !regionChanged && !homeChanged && !bindingChanged

    override fun toString(): String =
        "LocationManagerDelta(location=$locationChanged, region=$regionChanged, home=$homeChanged, binding=$bindingChanged)"
}
