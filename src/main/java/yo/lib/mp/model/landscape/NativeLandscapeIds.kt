package yo.lib.mp.model.landscape

/**
 * Ids of the landscapes built into the app. A built-in id is "com.yowindow." followed by its
 * short id; an old id is the short id alone.
 */
object NativeLandscapeIds {
    private const val PREFIX = "com.yowindow."

    const val VILLAGE = "com.yowindow.village"
    const val TOWN = "com.yowindow.town"
    const val VILLAGE2 = "com.yowindow.village2"
    const val AMERICANA = "com.yowindow.americana"
    const val STATION = "com.yowindow.station"
    const val VALLEY = "com.yowindow.valley"
    const val SEASIDE = "com.yowindow.seaside"
    const val AIRPORT = "com.yowindow.airport"
    const val ORIENTAL = "com.yowindow.oriental"
    const val OCEAN = "com.yowindow.ocean"
    const val SKY = "com.yowindow.sky"

    /**
     * In the order NativeLandscapeInfos declares them.
     */
    @JvmField
    val ALL: List<String> = listOf(VILLAGE, TOWN, VILLAGE2, AMERICANA, STATION, VALLEY, SEASIDE, AIRPORT, ORIENTAL, OCEAN, SKY)

    @JvmStatic
    fun isNative(landscapeId: String?): Boolean = landscapeId != null && landscapeId in ALL

    /**
     * "village" becomes "com.yowindow.village"; any other id is returned as it is.
     */
    @JvmStatic
    fun oldIdToNewId(landscapeId: String): String {
        val newId = PREFIX + landscapeId
        return if (isNative(newId)) newId else landscapeId
    }

    /**
     * "com.yowindow.village" becomes "village"; an id that is not built in is returned as it is.
     */
    @JvmStatic
    fun findShortId(landscapeId: String): String =
        if (isNative(landscapeId)) landscapeId.substring(PREFIX.length) else landscapeId
}
