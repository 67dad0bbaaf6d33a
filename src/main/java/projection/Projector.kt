package projection

/**
 * Projects the landscape's world onto its picture; [scale] is how many picture pixels one world
 * unit takes at the picture plane. Things farther than the picture plane (depth z > 0) shrink by
 * [depthFactor] toward the vanishing point ([vanishingX], [horizonY]); with an infinite
 * [focalLength] (the default) depth does not shrink anything.
 */
class Projector(var scale: Float = 1f) {
    /**
     * The distance from the eye to the picture plane, in world units.
     */
    var focalLength = Float.POSITIVE_INFINITY

    /**
     * The picture point depth converges to.
     */
    var vanishingX = 0f
    var horizonY = 0f

    /**
     * How much a thing at depth [z] is shrunk: 1 at the picture plane.
     */
    fun depthFactor(z: Float): Float = if (focalLength.isInfinite()) 1f else focalLength / (focalLength + z)

    /**
     * The picture x of the world x at depth [z].
     */
    fun projectX(x: Float, z: Float): Float = vanishingX + x * scale * depthFactor(z)

    /**
     * The picture y of the world y at depth [z].
     */
    fun projectY(y: Float, z: Float): Float = horizonY + y * scale * depthFactor(z)

    /**
     * The world y whose projection at depth [z] is the picture y [y].
     */
    fun unprojectY(y: Float, z: Float = 0f): Float = (y - horizonY) / (scale * depthFactor(z))

    /**
     * The world x whose projection at depth [z] is the picture x [x].
     */
    /**
     * The depth of the picture plane, where a world unit is [scale] pixels: the nearest depth drawn.
     */
    val nearZ = 0f

    fun toScreenX(x: Float, z: Float): Float = projectX(x, z)

    fun toWorldX(x: Float, z: Float): Float = (x - vanishingX) / (scale * depthFactor(z))

    fun toWorldY(y: Float, z: Float): Float = unprojectY(y, z)

    /**
     * The world (x, y) at the picture plane (depth 0) whose projection is the picture point [p].
     */
    fun unproject(p: geom.Vector2): geom.Vector2 = geom.Vector2(toWorldX(p.x, 0f), toWorldY(p.y, 0f))
}
