package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

/**
 * What the model knows of one landscape: its id and name, its trial terms, attributes that
 * landscape parts store on it, and whether it must be reloaded.
 */
class LandscapeInfo(val id: String) {
    var name: String? = null

    /**
     * Set when the landscape was edited, so the next landscape update reloads it even under the
     * same id.
     */
    var isReloadPending = false

    /**
     * Days of trial the landscape offers; 0 for none.
     */
    var trialDaysCounter = 0

    /**
     * Whether the trial is unlocked by watching a rewarded video.
     */
    var rewardedTrial = true

    private val attributes = LinkedHashMap<String, JsonElement>()

    /**
     * A null value removes the attribute.
     */
    fun setAttribute(key: String, value: JsonElement?) {
        if (value == null) attributes.remove(key) else attributes[key] = value
    }

    fun getJson(key: String): JsonElement? = attributes[key]

    override fun toString(): String = "LandscapeInfo(id=$id, name=$name)"

    companion object {
        /**
         * Trims the id and turns an old built-in id into the current one.
         */
        @JvmStatic
        fun normalizeId(landscapeId: String): String = NativeLandscapeIds.oldIdToNewId(landscapeId.trim())

        /**
         * A landscape in a file on the device.
         */
        @JvmStatic
        fun isLocal(landscapeId: String?): Boolean = landscapeId != null && landscapeId.startsWith("file://")

        /**
         * A landscape another app shares through a content URL.
         */
        @JvmStatic
        fun isContentUrl(landscapeId: String?): Boolean = landscapeId != null && landscapeId.startsWith("content://")
    }
}
