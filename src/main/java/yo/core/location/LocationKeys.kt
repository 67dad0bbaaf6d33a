package yo.core.location

/**
 * Location ids: "#home" stands for the home location; geo-name ids are stored without their
 * "gn:" prefix ("gn:123" is kept as "123") and shown with it.
 */
object LocationKeys {
    const val HOME = "#home"
    private const val GEONAME_PREFIX = "gn:"

    fun isHome(id: String?): Boolean = id == HOME

    /**
     * Drops a leading "gn:" and surrounding blanks; "#home" and other ids keep their form.
     */
    @JvmStatic
    fun normalizeId(id: String): String {
        val s = id.trim()
        return if (s.startsWith(GEONAME_PREFIX)) s.substring(GEONAME_PREFIX.length) else s
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = id?.let { normalizeId(it) }

    /**
     * Puts "gn:" back in front of an all-digit id.
     */
    @JvmStatic
    fun denormalizeId(id: String): String =
        if (id.isNotEmpty() && id.all { it.isDigit() }) GEONAME_PREFIX + id else id
}
