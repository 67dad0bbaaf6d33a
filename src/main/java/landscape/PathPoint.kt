package landscape

/**
 * A point of a walk: [x], height [y] and depth [z] in the landscape's world.
 */
class PathPoint(val x: Float, val y: Float, val z: Float) {
    companion object {
        fun xyz(x: Float, y: Float, z: Float) = PathPoint(x, y, z)

        fun xz(x: Float, z: Float) = PathPoint(x, 0f, z)
    }
}
