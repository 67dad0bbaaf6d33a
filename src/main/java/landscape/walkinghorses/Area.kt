package landscape.walkinghorses

/**
 * A stretch of ground the walking horses cross, from [start] to [end] at the height [y], in
 * units of the landscape's vector art. The first horse on it walks from start to end, a second one
 * at the same time the other way.
 */
class Area(val start: Float, val end: Float, val y: Float) {
    /**
     * How many horses are on the area.
     */
    var occupants = 0
        private set

    fun occupy() {
        occupants++
    }

    fun free() {
        if (occupants > 0) occupants--
    }
}
