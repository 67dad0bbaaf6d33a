package app.geolocation

/**
 * Country ids (GeoNames) that locations treat specially.
 */
object SpecialIds {
    /**
     * The countries LocationInfo.isSpecial names.
     */
    @JvmField
    val countryIds = arrayOf("630336", "617790", "1522867", "1512440", "1527747", "1218197", "1220409", "614540", "174982", "587116")

    /**
     * Countries whose weekend is Friday and Saturday.
     */
    @JvmField
    val weekendCountryIds = setOf(
        "102358", "290557", "357994", "289688", "285570", "290291", "286963", "248816", "99237",
        "2589581", "366755", "69543", "2215636", "163843", "294640",
    )
}
