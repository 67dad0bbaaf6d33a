/*
 * Builds the appdata server URLs and the relative paths used for its landscape files. The server
 * address is plain http, with SERVER_NAME as a subdomain of the given host or of the store's
 * default host.
 */
package yo.lib.mp.model.appdata

import store.StoreConfig
import yo.lib.mp.model.landscape.NativeLandscapeIds

object AppdataServer {
    const val FLAG_256_PATH = "flag/256"
    const val LOCAL_DIR_NAME = "appdata"
    const val LANDSCAPE_DIR_NAME = "landscape"
    const val WATER_DIR_NAME = "water"
    const val WATER_NORMAL_NAME = "normal"
    const val WATER_ANIMATION_NAME = "anim"
    const val WATER_ICE_NAME = "ice"
    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"

    /**
     * Equals LOCAL_DIR_NAME and LANDSCAPE_DIR_NAME joined by a slash.
     */
    const val LOCAL_LANDSCAPE_ROOT_PATH = "appdata/landscape"

    val SERVER_NAME: String = "appdata"

    fun getServerUrl(host: String? = null): String {
        var targetHost = host
        // A null host falls back to the store configuration, so callers may omit it.
        if (targetHost == null) targetHost = StoreConfig.defaultHost()
        return "http://" + SERVER_NAME + "." + targetHost
    }

    /**
     * Returns the url of the landscape folder on the appdata server.
     */
    fun getLandscapeRootUrl(host: String? = null): String {
        return getServerUrl(host) + "/" + LANDSCAPE_DIR_NAME
    }

    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String) = LANDSCAPE_DIR_NAME + "/" + resourcePath

    /**
     * Maps an old or new landscape id to its short id.
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String {
        // The id goes through oldIdToNewId before findShortId, so old and new ids resolve to the
        // same short id.
        return NativeLandscapeIds.findShortId(NativeLandscapeIds.oldIdToNewId(landscapeId))
    }
}
