package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonUtil
import yo.lib.mp.model.landscape.ui.LandscapeAction
import yo.lib.mp.model.landscape.ui.LandscapeActionCategory

/**
 * The actions a landscape offers the user (manifest key "actions"), grouped in categories. The
 * landscape receives a chosen action as "categoryId/actionId".
 */
class LandscapeActions(
    val categories: List<LandscapeActionCategory>,
    /**
     * The category shown first; the first category when the manifest names none.
     */
    val defaultCategoryId: String,
) {
    companion object {
        /**
         * Reads {"defaultCategoryId": "main", "categories": [{"id": "main", "icon": "...",
         * "buttons": ["tractor", "@witch", "#test"]}]}: a button names its action, "@" before the
         * name marks a paid action and "#" one for development builds only. A category without an
         * icon uses its id as the icon name.
         */
        fun readJson(json: JsonObject): LandscapeActions {
            val categories = ArrayList<LandscapeActionCategory>()
            val array = JsonUtil.getElement(json, "categories") as? JsonArray
            array?.forEach { item ->
                val o = item as? JsonObject ?: return@forEach
                val id = JsonUtil.getString(o, "id") ?: return@forEach
                val actions = ArrayList<LandscapeAction>()
                (JsonUtil.getElement(o, "buttons") as? JsonArray)?.forEach { a ->
                    val name = (a as? JsonPrimitive)?.content ?: return@forEach
                    actions.add(LandscapeAction(name.trimStart('@', '#'), isPaid = name.startsWith("@"), isDevelopment = name.startsWith("#")))
                }
                categories.add(LandscapeActionCategory(id, JsonUtil.getString(o, "icon") ?: id, actions))
            }
            val defaultId = JsonUtil.getString(json, "defaultCategoryId") ?: categories.firstOrNull()?.id ?: "main"
            return LandscapeActions(categories, defaultId)
        }
    }
}
