package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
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
         * Reads {"defaultCategory": "main", "categories": [{"id": "main", "icon": "...",
         * "actions": [{"id": "...", "paid": true, "development": false}]}]}. A category without an
         * icon uses its id as the icon name.
         */
        fun readJson(json: JsonObject): LandscapeActions {
            val categories = ArrayList<LandscapeActionCategory>()
            val array = JsonUtil.getElement(json, "categories") as? JsonArray
            array?.forEach { item ->
                val o = item as? JsonObject ?: return@forEach
                val id = JsonUtil.getString(o, "id") ?: return@forEach
                val actions = ArrayList<LandscapeAction>()
                (JsonUtil.getElement(o, "actions") as? JsonArray)?.forEach { a ->
                    val ao = a as? JsonObject ?: return@forEach
                    val actionId = JsonUtil.getString(ao, "id") ?: return@forEach
                    actions.add(
                        LandscapeAction(
                            actionId,
                            isPaid = JsonUtil.getBoolean(ao, "paid", false),
                            isDevelopment = JsonUtil.getBoolean(ao, "development", false),
                        )
                    )
                }
                categories.add(LandscapeActionCategory(id, JsonUtil.getString(o, "icon") ?: id, actions))
            }
            val defaultId = JsonUtil.getString(json, "defaultCategory") ?: categories.firstOrNull()?.id ?: "main"
            return LandscapeActions(categories, defaultId)
        }
    }
}
