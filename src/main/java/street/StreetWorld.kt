package street

import landscape.PathPoint
import kotlin.math.abs

/**
 * The people of a street life and their ways through its layout.
 */
class StreetWorld(val life: StreetLife) {
    /**
     * A new man wearing the skin "man[look]" of the street people's skeleton, in the street layer.
     */
    fun createMan(look: Int): StreetActor {
        val picture = life.takeActorPicture()
        picture.skeleton.setSkin("man$look")
        val man = StreetActor(life.landscape.view, picture)
        man.name = "man$look"
        man.scale = checkNotNull(life.host).scale
        man.ticker = life.landscape.context.renderer.ticker
        life.streetLayer.addActor(man)
        return man
    }

    /**
     * The points of a walk from [from] to [to]: along the streets and over the crossings between
     * them, fewest crossings first; a place off the streets is reached from the street nearest to
     * it. Empty when no way leads there.
     */
    fun findPath(from: StreetLocation, to: StreetLocation): List<PathPoint> {
        val streets = life.slots.filterIsInstance<Street>()
        val crossings = life.slots.filterIsInstance<Crossing>().sortedBy { abs(it.x1 - from.x) }
        val start = from.street ?: streets.minBy { abs(it.getZ() - from.z) }
        val end = to.street ?: streets.minBy { abs(it.getZ() - to.z) }
        val cameBy = HashMap<Street, Pair<Street, Crossing>>()
        val queue = ArrayDeque(listOf(start))
        while (queue.isNotEmpty() && end !== start && end !in cameBy) {
            val s = queue.removeFirst()
            for (c in crossings) {
                val otherZ = if (s.hasZ(c.z1)) c.z2 else if (s.hasZ(c.z2)) c.z1 else continue
                val next = streets.firstOrNull { it !== s && it.hasZ(otherZ) } ?: continue
                if (next === start || next in cameBy) continue
                cameBy[next] = s to c
                queue.addLast(next)
            }
        }
        if (end !== start && end !in cameBy) return emptyList()
        val result = arrayListOf(PathPoint.xz(to.x, to.z))
        var s = end
        while (s !== start) {
            val (prev, c) = cameBy.getValue(s)
            val (here, there) = if (s.hasZ(c.z1)) c.x1 to c.x2 else c.x2 to c.x1
            result.add(PathPoint.xz(here, s.getZ()))
            result.add(PathPoint.xz(there, prev.getZ()))
            s = prev
        }
        result.add(PathPoint.xz(from.x, from.z))
        return result.reversed()
    }
}
