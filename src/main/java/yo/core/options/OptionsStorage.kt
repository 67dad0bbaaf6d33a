package yo.core.options

import android.content.Context
import android.content.SharedPreferences
import core.AppContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonUtil
import yo.lib.mp.model.storage.YoStorage

/**
 * Single values kept beside the options tree, in the model storage as "storage": the done flags of
 * upgrade steps and the weather update interval. Older versions kept their values in the app's
 * preferences file, the legacy store, which is only read.
 */
object OptionsStorage {
    private const val STORAGE_NAME = "storage"
    private const val KEY_INTERVAL = "interval"
    private const val KEY_LEGACY_IMPORT_DONE = "legacy_import_done"
    private const val LEGACY_KEY_INTERVAL = "update_interval"

    @JvmStatic
    @Synchronized
    fun getBoolean(key: String, default: Boolean): Boolean = JsonUtil.getBoolean(read(), key, default)

    @JvmStatic
    @Synchronized
    fun putBoolean(key: String, value: Boolean) = write(key, JsonPrimitive(value))

    /**
     * The weather update interval in ms; 0 when unset.
     */
    @JvmStatic
    @Synchronized
    fun getInterval(): Long = OptionsJson.getLong(read(), KEY_INTERVAL, 0)

    @JvmStatic
    @Synchronized
    fun setInterval(value: Long) = write(KEY_INTERVAL, JsonPrimitive(value))

    /**
     * The update interval older versions stored; 0 when they stored none.
     */
    @JvmStatic
    fun getLegacyInterval(): Long {
        val prefs = legacyPreferences()
        return when (val value = prefs.all[LEGACY_KEY_INTERVAL]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * The flags of the legacy store, by key.
     */
    @JvmStatic
    fun getLegacyFlags(): Map<String, Boolean> {
        val result = LinkedHashMap<String, Boolean>()
        for ((key, value) in legacyPreferences().all) {
            if (value is Boolean) result[key] = value
        }
        return result
    }

    @JvmStatic
    fun isLegacyImportDone(): Boolean = getBoolean(KEY_LEGACY_IMPORT_DONE, false)

    @JvmStatic
    fun setLegacyImportDone(value: Boolean) = putBoolean(KEY_LEGACY_IMPORT_DONE, value)

    /**
     * Whether a value is stored under the key.
     */
    @JvmStatic
    @Synchronized
    fun contains(key: String): Boolean = read()?.containsKey(key) == true

    private fun legacyPreferences(): SharedPreferences {
        val context = AppContext.getContext()
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    private fun read(): JsonObject? = YoStorage.readJson(STORAGE_NAME)

    private fun write(key: String, value: JsonElement) {
        val map = LinkedHashMap<String, JsonElement>(read() ?: emptyMap())
        map[key] = value
        YoStorage.writeJson(STORAGE_NAME, JsonObject(map))
    }
}
