package app.actor

import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * An actor walking along the ground's x in its layer: each [walk] steps it towards its
 * [walkTarget] at [speed] (picture pixels a second), facing it, and tells [onControlPoint] after the
 * step; on reaching the target it forgets it (NaN). It runs one [ActorScript] at a time, ticked by
 * [tick].
 *
 * [vectorScale] is the size of the actor's world in picture pixels, which scripts take their
 * distances as fractions of.
 */
open class WalkingActor(val vectorScale: Float) : DisplayObjectContainer() {
    var walkTarget = Float.NaN

    var speed = 40f

    private var worldX = 0f
    private var startX = 0f

    /**
     * 1 left, 2 right.
     */
    private var direction = 2

    val onControlPoint = Signal()

    var script: ActorScript? = null
        private set

    fun getWorldX(): Float = worldX

    fun getCurrentX(): Float = worldX

    /**
     * Where the actor was placed.
     */
    fun getStartX(): Float = startX

    /**
     * Places the actor at [value] of its layer, where it starts.
     */
    fun setStartX(value: Float) {
        x += value - worldX
        worldX = value
        startX = value
    }

    /**
     * Heads the actor to [value]; it walks there on its ticks.
     */
    fun moveTo(value: Float) {
        walkTarget = value
    }

    fun setDestination(value: Float) = moveTo(value)

    fun getDirection(): Int = direction

    /**
     * Turns the actor; its picture faces right, mirrored to face left.
     */
    fun setDirection(value: Int) {
        direction = value
        scaleX = if (value == 1) -1f else 1f
    }

    fun getDirectionSign(): Int = if (direction == 1) -1 else 1

    /**
     * Stops the current script and starts [value].
     */
    fun runScript(value: ActorScript) {
        script?.stop()
        script = value
        value.start()
    }

    open fun tick(l: Long) {
        script?.tick(l)
    }

    /**
     * Steps the actor [l] ms towards its walk target, if it has one.
     */
    fun walk(l: Long) {
        val target = walkTarget
        if (!target.isNaN()) {
            if (target != worldX) setDirection(if (target < worldX) 1 else 2)
            val step = speed * l / 1000f
            val dx = (target - worldX).coerceIn(-step, step)
            worldX += dx
            x += dx
            if (worldX == target) walkTarget = Float.NaN
            onControlPoint.dispatch(this)
        }
    }

    companion object {
        /**
         * Counts the walking actors made, for their names.
         */
        @JvmField
        var nameCounter = 0
    }
}
