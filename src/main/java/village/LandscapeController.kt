package village

import geom.Vector2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import core.AppContext
import app.actions.Level
import base.Range
import layout.LayoutProvider
import rs.core.json.JsonUtil

/**
 * Keeps the village's navigation spots and ground levels: [update] reads them from the landscape
 * info's "navGraph" attribute, else from the village's data file [NAV_GRAPH_FILE]: "nodes", an
 * object of spot id to its world [x, z] ({"33": [120, 640], ...}), and "levels", an object of level
 * name to its depth "z" and the x ranges ("zones") actors may stand in.
 */
class LandscapeController(private val arena: VillageArena) {
    private val provider = LayoutProvider()

    fun layoutProvider(): LayoutProvider = provider

    fun update() {
        val data = arena.arenaInfo.getJson(NAV_GRAPH) as? JsonObject
            ?: JsonUtil.parse(AppContext.getContext().assets.open(NAV_GRAPH_FILE).bufferedReader().use { it.readText() })
            ?: return
        val graph = data["nodes"] as? JsonObject ?: data
        for ((key, value) in graph) {
            val id = key.toIntOrNull() ?: continue
            val coords = value as? JsonArray ?: continue
            if (coords.size < 2) continue
            val x = coords[0].jsonPrimitive.floatOrNull ?: continue
            val z = coords[1].jsonPrimitive.floatOrNull ?: continue
            provider.setNode(id, Vector2(x, z))
        }
        val levels = data["levels"] as? JsonObject ?: return
        for ((name, value) in levels) {
            val level = value as? JsonObject ?: continue
            val id = Level.LevelId(name)
            if (arena.levels.hasLevel(id)) continue
            val z = level["z"]?.jsonPrimitive?.floatOrNull ?: continue
            val zones = (level["zones"] as? JsonArray)?.mapNotNull { zone ->
                val r = zone as? JsonArray ?: return@mapNotNull null
                Range(r[0].jsonPrimitive.floatOrNull ?: return@mapNotNull null, r[1].jsonPrimitive.floatOrNull ?: return@mapNotNull null)
            } ?: emptyList()
            arena.levels.add(Level(id, z, zones = zones))
        }
    }

    companion object {
        const val NAV_GRAPH = "navGraph"
        const val NAV_GRAPH_FILE = "landscape/village/navgraph.json"
    }
}
