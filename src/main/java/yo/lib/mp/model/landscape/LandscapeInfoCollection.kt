package yo.lib.mp.model.landscape

/**
 * The landscape infos the model knows, by normalized id.
 */
object LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    /**
     * Replaces an info with the same id.
     */
    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[LandscapeInfo.normalizeId(info.id)] = info
    }

    @JvmStatic
    @Synchronized
    fun getOrNull(landscapeId: String?): LandscapeInfo? {
        if (landscapeId == null) return null
        return infos[LandscapeInfo.normalizeId(landscapeId)]
    }

    /**
     * Throws when the id is unknown.
     */
    @JvmStatic
    fun get(landscapeId: String): LandscapeInfo = checkNotNull(getOrNull(landscapeId)) { "LandscapeInfo not found, id=$landscapeId" }
}
