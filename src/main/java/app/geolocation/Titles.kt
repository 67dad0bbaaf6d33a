package app.geolocation

/**
 * Country names by GeoNames id, for the countries LocationInfo gives a season or scale of their own.
 */
object Titles {
    @JvmField
    val titles: Map<String, String> = mapOf(
        "6251999" to "Canada",
        "6252001" to "United States",
        "2017370" to "Russia",
        "2635167" to "United Kingdom",
        "3175395" to "Italy",
        "3017382" to "France",
        "3562981" to "Cuba",
        "630336" to "Belarus",
        "690791" to "Ukraine",
        "294640" to "Israel",
    )
}
