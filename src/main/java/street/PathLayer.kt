package street

import landscape.PathPoint

/**
 * The open area of the street life, off the streets: its points are places people walk to,
 * known by name as "area1", "area2"... in their order.
 */
class PathLayer(life: StreetLife) : StreetLayer(life) {
    var points: Array<PathPoint> = emptyArray()
        private set

    fun setPoints(value: Array<PathPoint>) {
        points = value
    }

    /**
     * The place of the point named [name], or null when there is none.
     */
    fun getLocation(name: String): StreetLocation? {
        val point = points.getOrNull(name.removePrefix("area").toIntOrNull()?.minus(1) ?: return null) ?: return null
        return StreetLocation().also {
            it.x = point.x
            it.z = point.z
        }
    }
}
