package rs.lib.mp.pixi

import projection.Projector
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The path an actor went (debug): a dot of [color] and the line width for each world point given
 * to [addPoint], placed by [projector] in the picture of [target], the container the trace is
 * shown in. A followed actor ([follow]) adds a point each frame it has moved.
 */
class ActorTrace(private val projector: Projector, private val target: DisplayObjectContainer) : DisplayObjectContainer() {
    private var lineWidth = 1f

    private var followed: LandscapeActor? = null
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private var lastZ = Float.NaN

    var color: Int = 0xffffff
        @JvmName("colorValue") get
        @JvmName("colorValue") set(value) {
            field = value
            for (dot in children) (dot as? Quad)?.color = value
        }

    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    fun getLineWidth(): Float = lineWidth

    /**
     * Adds the world point (x, y, z) to the path.
     */
    fun addPoint(x: Float, y: Float, z: Float) {
        val dot = Quad()
        dot.color = color
        dot.setSize(lineWidth, lineWidth)
        dot.x = projector.projectX(x, z) - lineWidth / 2f
        dot.y = projector.projectY(y, z) - lineWidth / 2f
        addChild(dot)
    }

    /**
     * Traces [actor] from now on; null stops following.
     */
    fun follow(actor: LandscapeActor?) {
        followed = actor
        lastX = Float.NaN
        lastY = Float.NaN
        lastZ = Float.NaN
    }

    override fun frameUpdate(timestamp: Long) {
        super.frameUpdate(timestamp)
        val actor = followed ?: return
        if (actor.isDisposed) {
            followed = null
            return
        }
        val x = actor.worldX
        val y = actor.worldY
        val z = actor.worldZ
        if (x == lastX && y == lastY && z == lastZ) return
        lastX = x
        lastY = y
        lastZ = z
        addPoint(x, y, z)
    }

    override fun toString(): String = "ActorTrace(target=${target.name}, points=${children.size})"
}
