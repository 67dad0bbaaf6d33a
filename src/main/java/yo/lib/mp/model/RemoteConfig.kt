package yo.lib.mp.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.xmlpull.v1.XmlPullParser
import rs.core.event.SimpleSignal
import rs.core.json.JsonUtil
import xml.XmlLocator
import yo.lib.mp.model.storage.YoStorage

/**
 * Values the server configures, kept in the model storage as "remote_config" until the next
 * update. A key the server has not set reads its default; one with neither reads as null, or false
 * for a flag.
 */
class RemoteConfig {
    val onChange = SimpleSignal()

    private var values = JsonObject(emptyMap())
    private val defaults = HashMap<String, String>()

    fun getString(key: String): String? = JsonUtil.getString(values, key) ?: defaults[key]

    /**
     * Reads the defaults from an XML of entries, each a key and a value.
     */
    fun setDefaults(locator: XmlLocator) {
        val parser = locator.openParser()
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text.trim() }
                }
                XmlPullParser.END_TAG -> tag = null
            }
        }
    }

    /**
     * True only for a stored true or "true".
     */
    fun getBoolean(key: String): Boolean {
        val p = JsonUtil.getElement(values, key) as? JsonPrimitive ?: return defaults[key] == "true"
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
