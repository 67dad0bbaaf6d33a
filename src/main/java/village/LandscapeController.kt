package village

import geom.Vector2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import core.AppContext
import layout.LayoutProvider
import rs.core.json.JsonUtil

/**
 * Keeps the village's navigation spots: [update] reads them from the landscape info's "navGraph"
 * attribute, else from the village's data file [NAV_GRAPH_FILE]: an object of spot id to its world
 * [x, z] ({"33": [120, 640], ...}).
 */
class LandscapeController(private val arena: VillageArena) {
    private val provider = LayoutProvider()

    fun layoutProvider(): LayoutProvider = provider

    fun update() {
        val graph = arena.arenaInfo.getJson(NAV_GRAPH) as? JsonObject
            ?: JsonUtil.parse(AppContext.getContext().assets.open(NAV_GRAPH_FILE).bufferedReader().use { it.readText() })
            ?: return
        for ((key, value) in graph) {
            val id = key.toIntOrNull() ?: continue
            val coords = value as? JsonArray ?: continue
            if (coords.size < 2) continue
            val x = coords[0].jsonPrimitive.floatOrNull ?: continue
            val z = coords[1].jsonPrimitive.floatOrNull ?: continue
            provider.setNode(id, Vector2(x, z))
        }
    }

    companion object {
        const val NAV_GRAPH = "navGraph"
        const val NAV_GRAPH_FILE = "landscape/village/navgraph.json"
    }
}
