package yo.lib.mp.window

/**
 * What a window keeps across re-creation: the location shown and the moment's times (0 when the
 * moment was live, then nothing is restored).
 */
class SavedState(
    var locationId: String? = null,
    var localTime: Long = 0L,
    var utcTime: Long = 0L
)
