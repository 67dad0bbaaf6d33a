package water

/**
 * What kind of water a [WaterPart] shows.
 */
enum class WaterMode {
    /**
     * Still water in a pond: waves only from the wind.
     */
    POND
}
