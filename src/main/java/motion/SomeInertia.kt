package motion

import app.actions.ArenaActor
import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Moves the script's human along his facing at his walk speed, with some inertia (he speeds up
 * over a second), while [enabled], until he is far out of view.
 */
class SomeInertia : ScriptAction() {
    var enabled = false

    private var speed = 0f

    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        speed = 0f
        if (enabled) human.startWalk()
    }

    override fun doTick(f: Float) {
        if (!enabled) return
        val h = human
        val top = h.walkSpeed * h.timeScale
        speed = minOf(top, speed + top * f)
        h.worldX += h.directionSign * speed * f
        if ((h as ArenaActor).isFarOffViewport()) finish()
    }
}
