/*
 * Reads two manifest arrays into card models: surprise items for the card's menu and on/off
 * properties. Both readers skip entries that are not JSON objects or have no "id", and use the id
 * as the label when "label" is missing, so a partly broken array still yields its readable
 * entries.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * A surprise a landscape offers in its card's menu (manifest "surpriseMenuUi").
 */
class LandscapeSurpriseMenuItem(val id: String, val label: String, val emoji: String?)

class LandscapeSurpriseMenu(val children: List<LandscapeSurpriseMenuItem>) {
    companion object {
        /**
         * A missing array gives no menu at all, while an array with no readable items gives a menu
         * with an empty list.
         */
        fun readJson(array: JsonArray?): LandscapeSurpriseMenu? {
            if (array == null) return null
            val children = array.mapNotNull { it as? JsonObject }.mapNotNull { o ->
                val id = JsonUtil.getString(o, "id") ?: return@mapNotNull null
                LandscapeSurpriseMenuItem(id, JsonUtil.getString(o, "label") ?: id, JsonUtil.getString(o, "emoji"))
            }
            return LandscapeSurpriseMenu(children)
        }
    }
}

/**
 * An on/off property of a landscape (manifest "propertiesUi" entry of type "checkBox").
 */
class LandscapeCheckBoxUi(val id: String, val label: String, val default: Boolean) {
    companion object {
        fun readJson(array: JsonArray?): List<LandscapeCheckBoxUi> {
            if (array == null) return emptyList()
            return array.mapNotNull { it as? JsonObject }
                .filter { JsonUtil.getString(it, "type") == "checkBox" }
                .mapNotNull { o ->
                    val id = JsonUtil.getString(o, "id") ?: return@mapNotNull null
                    // A property starts on only when its "default" reads as the text "true"; any
                    // other or missing value leaves it off.
                    LandscapeCheckBoxUi(id, JsonUtil.getString(o, "label") ?: id, JsonUtil.getString(o, "default") == "true")
                }
        }
    }
}
