// Stands in for the native Spine runtime's manager (the engine's per-landscape owner of loaded
// skeleton data, shared by the objects loaded from the same files).
package rs.lib.mp.spine

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Keeps the skeleton data loaded for a landscape, by file, so a second object of the same
 * skeleton reads no file again.
 */
class RsSpineManager(val info: LandscapeInfo) {
    private val cache = HashMap<String, SpineSkeletonData>()

    internal fun cached(key: String): SpineSkeletonData? = synchronized(cache) { cache[key] }

    internal fun store(key: String, data: SpineSkeletonData) {
        synchronized(cache) { cache[key] = data }
    }

    fun clear() {
        synchronized(cache) { cache.clear() }
    }
}
