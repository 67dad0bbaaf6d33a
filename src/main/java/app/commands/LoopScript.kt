package app.commands

import app.actions.ArenaActor

/**
 * Drives the script's actor through the scene: the actor moves (see [ArenaActor.setMoving]) in its
 * direction, playing its direction animation (looping when [setLooping] is set), until it is far
 * off the viewport on the side it heads to; the actor then stops and the step finishes.
 */
class LoopScript : SceneState() {
    private var looping = false

    fun setLooping(value: Boolean) {
        looping = value
    }

    private val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    override fun doStart() {
        val actor = actor
        val animation = actor.getDirectionName()
        if (actor.spineObject.state.hasAnimation(animation)) {
            actor.playAnimation(0, animation, looping)
        }
        actor.setMoving(true)
    }

    override fun doTick(f: Float) {
        val actor = actor
        actor.updateDrive(f)
        if (actor.isFarOffViewport()) {
            actor.setMoving(false)
            // Stops at once: no slowing down past the end of the trip.
            actor.updateDrive(Float.POSITIVE_INFINITY)
            finish()
        }
    }
}
