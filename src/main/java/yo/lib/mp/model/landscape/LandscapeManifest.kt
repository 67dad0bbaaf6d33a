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
) {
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
                views.add(LandscapeViewManifest(orientation, readInt(pivot, "x"), readInt(pivot, "y")))
            }
            if (views.isEmpty()) views.add(LandscapeViewManifest("landscape", width / 2, height))
            val overlayCopyrightBar = JsonUtil.getString(json, "overlayCopyrightBar")?.trim() == "true"
            return LandscapeManifest(JsonUtil.getString(json, "name"), width, height, readInt(json, "horizonLevel"), views, overlayCopyrightBar)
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
class LandscapeViewManifest(val orientation: String, val pivotX: Int, val pivotY: Int)
