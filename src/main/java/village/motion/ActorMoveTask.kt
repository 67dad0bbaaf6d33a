package village.motion

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * Moves the actor ahead at its walk speed; with keep-moving set it goes on until it is far off the
 * viewport.
 */
class ActorMoveTask : ScriptAction() {
    private var keepMoving = false

    fun setKeepMoving(value: Boolean) {
        keepMoving = value
    }

    override fun doTick(f: Float) {
        val actor = script.getArenaActor() as ArenaActor
        val speed = if (actor is village.Animal) actor.runSpeed else 100f
        actor.worldX += actor.directionSign * speed * f
        if (!keepMoving || actor.isFarOffViewport()) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
