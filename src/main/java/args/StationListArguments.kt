package args

import android.os.Bundle

/**
 * The extras the station list is opened with: the location id ("extraCityResolvedId"), its
 * coordinates ("extraLatitudeId", "extraLongitudeId") and whether it is night there ("extraIsNight").
 */
class StationListArguments(private val extras: Bundle) {
    fun getString(key: String): String? = extras.getString(key)

    fun getDouble(key: String, defaultValue: Double): Double = extras.getDouble(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = extras.getBoolean(key, defaultValue)
}
