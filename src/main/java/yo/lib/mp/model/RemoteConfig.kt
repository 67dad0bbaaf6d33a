package yo.lib.mp.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import rs.core.event.SimpleSignal
import rs.core.json.JsonUtil
import yo.lib.mp.model.storage.YoStorage

/**
 * Values the server configures, kept in the model storage as "remote_config" until the next
 * update. A key with no value reads as null, or false for a flag.
 */
class RemoteConfig {
    val onChange = SimpleSignal()

    private var values = JsonObject(emptyMap())

    fun getString(key: String): String? = JsonUtil.getString(values, key)

    /**
     * True only for a stored true or "true".
     */
    fun getBoolean(key: String): Boolean {
        val p = JsonUtil.getElement(values, key) as? JsonPrimitive ?: return false
        return p.booleanOrNull ?: (p.contentOrNull == "true")
    }

    /**
     * Replaces all values with the fetched ones, saves them and tells listeners.
     */
    fun update(fetched: JsonObject) {
        if (fetched == values) return
        values = fetched
        YoStorage.writeJson(STORAGE_NAME, fetched)
        onChange.dispatch()
    }

    fun load() {
        values = YoStorage.readJson(STORAGE_NAME) ?: JsonObject(emptyMap())
    }

    private companion object {
        const val STORAGE_NAME = "remote_config"
    }
}
