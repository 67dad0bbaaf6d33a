package layout

import geom.Vector2

/**
 * The navigation layout of a scene: numbered spots (nodes) on the ground, each at a world
 * position (x, z). Asking for an unknown id throws.
 */
open class LayoutProvider(nodes: Map<Int, Vector2> = emptyMap()) {
    private val nodes = HashMap<Int, LayoutNode>()

    init {
        for ((id, p) in nodes) setNode(id, p)
    }

    fun setNode(id: Int, position: Vector2) {
        nodes[id] = LayoutNode(id, position)
    }

    fun hasNode(id: Int): Boolean = nodes.containsKey(id)

    fun nodes(): Collection<LayoutNode> = nodes.values

    fun getNode(id: Int): LayoutNode = nodes[id] ?: error("LayoutProvider, node not found, id=$id")

    fun spot(id: Int): LayoutNode = getNode(id)

    fun findSpot(id: Int): LayoutNode = getNode(id)
}

/**
 * One spot of a [LayoutProvider]: its [id] and world [position] (x, z).
 */
class LayoutNode(val id: Int, position: Vector2) {
    val position: Vector2 = position
        @JvmName("positionValue") get

    fun position(): Vector2 = position

    fun getPosition(): Vector2 = position

    fun point(): Vector2 = position
}
