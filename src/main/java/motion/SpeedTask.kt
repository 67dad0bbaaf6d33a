package motion

import app.Directions
import app.tasks.ScriptAction
import kotlin.math.min
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Moves the script's actor [distance] world units along the side it faces, at [speed] world units
 * a second, then finishes.
 */
open class SpeedTask(private val speed: Float, private val distance: Float) : ScriptAction() {
    private var covered = 0f

    fun speed(): Float = speed

    override fun doStart() {
        if (distance <= 0f || speed <= 0f) finish()
    }

    override fun doTick(f: Float) {
        val actor: LandscapeActor = script.getArenaActor()
        val step = min(speed * f, distance - covered)
        actor.worldX += Directions.toSign(actor.direction) * step
        covered += step
        if (covered >= distance) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
