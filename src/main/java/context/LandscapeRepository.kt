package context

import app.landscape.tasks.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscapes the app can show: each landscape class registers a factory under its id, and the
 * model's [LandscapeInfoCollection] tells what is known of each id.
 */
object LandscapeRepository {
    private val factories = LinkedHashMap<String, () -> Landscape>()

    /**
     * Replaces a factory registered under the same id.
     */
    @Synchronized
    fun register(landscapeId: String, factory: () -> Landscape) {
        factories[LandscapeInfo.normalizeId(landscapeId)] = factory
    }

    @Synchronized
    fun unregister(landscapeId: String) {
        factories.remove(LandscapeInfo.normalizeId(landscapeId))
    }

    /**
     * The factory of the landscape class, or null when none is registered under the id.
     */
    @Synchronized
    fun findLandscapeFactory(landscapeId: String): (() -> Landscape)? = factories[LandscapeInfo.normalizeId(landscapeId)]

    fun findInfo(landscapeId: String): LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
}
