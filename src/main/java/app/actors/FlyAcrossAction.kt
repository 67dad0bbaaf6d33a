package app.actors

import app.Directions
import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * Flies the script's actor across the sky at [altitude] (world y) and depth [depth]: it enters
 * beyond the viewport side behind it, moves at [speed] world units a second, and finishes once it
 * is far off the viewport on the other side.
 */
class FlyAcrossAction(
    private val speed: Float,
    private val altitude: Float,
    private val depth: Float,
    private val animName: String
) : ScriptAction() {
    private val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    override fun doStart() {
        val a = actor
        a.direction = Directions.random()
        a.worldZ = depth
        a.worldY = altitude
        a.snapToEntry()
        a.setVisible(true)
        if (a.isLoaded()) {
            a.playAnimation(animName, loop = true)
        }
        a.vx = speed * Directions.sign(a.direction)
    }

    override fun doTick(f: Float) {
        val a = actor
        if (a.isFarOffViewport()) {
            a.vx = 0f
            a.setVisible(false)
            finish()
        }
    }

    override fun skip() {
        super.skip()
        actor.vx = 0f
    }
}
