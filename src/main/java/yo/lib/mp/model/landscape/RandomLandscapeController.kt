package yo.lib.mp.model.landscape

import kotlin.random.Random
import rs.core.event.SimpleSignal
import rs.core.json.JsonUtil
import time.TimeUtils
import yo.core.options.OptionsJson
import yo.lib.mp.model.storage.YoStorage

/**
 * Picks the landscape shown for "#random": a built-in landscape, replaced by another one when it
 * is seen more than [SWITCH_INTERVAL_MS] after it was picked. Stored in the model storage as
 * "random_landscape".
 */
class RandomLandscapeController {
    /**
     * Dispatched when another landscape is picked.
     */
    val onSwitch = SimpleSignal()

    /**
     * Null until the first pick.
     */
    var currentId: String? = null
        private set

    private var pickTime = 0L

    /**
     * Called when the random landscape is about to be shown: picks one when there is none or the
     * current one is older than the switch interval.
     */
    fun seeCurrent() {
        val now = TimeUtils.now()
        if (currentId != null && now - pickTime < SWITCH_INTERVAL_MS) return
        val candidates = NativeLandscapeIds.ALL.filter { it != currentId }
        currentId = candidates[Random.nextInt(candidates.size)]
        pickTime = now
        save()
        onSwitch.dispatch()
    }

    fun load() {
        val j = YoStorage.readJson(STORAGE_NAME)
        currentId = JsonUtil.getString(j, "currentId")?.takeIf { NativeLandscapeIds.isNative(it) }
        pickTime = if (currentId == null) 0L else OptionsJson.getLong(j, "pickTime", 0)
    }

    private fun save() {
        val map = LinkedHashMap<String, Any>()
        JsonUtil.setString(map, "currentId", currentId)
        OptionsJson.setLong(map, "pickTime", pickTime, 0)
        YoStorage.writeJson(STORAGE_NAME, JsonUtil.toObject(map))
    }

    companion object {
        const val SWITCH_INTERVAL_MS = 60 * 60 * 1000L
        private const val STORAGE_NAME = "random_landscape"
    }
}
