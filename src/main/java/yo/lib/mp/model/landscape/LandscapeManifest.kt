package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * What a landscape declares of itself: its name, picture size, horizon and the views it can be
 * shown in (one per orientation it declares).
 */
class LandscapeManifest(
    val name: String?,
    val width: Int,
    val height: Int,
    val horizonLevel: Int,
    val views: List<LandscapeViewManifest>,
    /**
     * Whether the HUD's copyright bar lies over the picture (manifest key "overlayCopyrightBar")
     * instead of taking space under it.
     */
    val toOverlayCopyrightBar: Boolean = false,
    /**
     * The actions the landscape offers (manifest key "actions"), or null when it offers none.
     */
    val actions: LandscapeActions? = null,
    /**
     * The surprises the card's menu offers (manifest key "surpriseMenuUi"); null when none.
     */
    val surpriseMenuUi: yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenu? = null,
    /**
     * The on/off properties the card shows (manifest key "propertiesUi").
     */
    val propertiesUi: List<yo.lib.mp.model.landscape.ui.LandscapeCheckBoxUi> = emptyList(),
) {
    /**
     * The kind of landscape (manifest key "type"): "picture" for a photo, null for a built-in one.
     */
    var type: String? = null

    val requireActions: LandscapeActions
        get() = checkNotNull(actions) { "Landscape manifest has no actions" }

    companion object {
        private val ORIENTATIONS = arrayOf("landscape", "portrait")

        /**
         * A landscape that declares no orientation block gets one "landscape" view of the whole
         * picture, pivoted at the middle of its bottom edge.
         */
        fun readJson(json: JsonObject): LandscapeManifest {
            val width = readInt(json, "width")
            val height = readInt(json, "height")
            val views = ArrayList<LandscapeViewManifest>()
            for (orientation in ORIENTATIONS) {
                val block = JsonUtil.getObject(json, orientation) ?: continue
                val pivot = JsonUtil.getObject(block, "pivot")
                views.add(LandscapeViewManifest(orientation, readInt(pivot, "x"), readInt(pivot, "y")).also { it.wantSky = JsonUtil.getString(block, "wantSky")?.trim() != "false" })
            }
            if (views.isEmpty()) views.add(LandscapeViewManifest("landscape", width / 2, height))
            val overlayCopyrightBar = JsonUtil.getString(json, "overlayCopyrightBar")?.trim() == "true"
            val actions = JsonUtil.getObject(json, "actions")?.let { LandscapeActions.readJson(it) }
            val surpriseMenu = yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenu.readJson(json["surpriseMenuUi"] as? kotlinx.serialization.json.JsonArray)
            val properties = yo.lib.mp.model.landscape.ui.LandscapeCheckBoxUi.readJson(json["propertiesUi"] as? kotlinx.serialization.json.JsonArray)
            return LandscapeManifest(JsonUtil.getString(json, "name"), width, height, readInt(json, "horizonLevel"), views, overlayCopyrightBar, actions, surpriseMenu, properties).also { it.type = JsonUtil.getString(json, "type") }
        }

        /**
         * Numbers are written as strings or bare; a missing one reads as 0.
         */
        private fun readInt(json: JsonObject?, key: String): Int =
            JsonUtil.getString(json, key)?.trim()?.toFloatOrNull()?.toInt() ?: 0
    }
}

/**
 * One view of a landscape: the orientation it serves and the picture point kept in place.
 */
class LandscapeViewManifest(val orientation: String, val pivotX: Int, val pivotY: Int) {
    /**
     * Whether the view shows the sky over the picture (key "wantSky"; true unless "false").
     */
    var wantSky = true
}
