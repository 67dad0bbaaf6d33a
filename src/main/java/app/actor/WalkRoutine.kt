package app.actor

import app.town.TownActor

/**
 * The actor's walk: each tick steps the actor towards its walk target; it shows the profile
 * armature, playing while the actor walks and still otherwise (another pose set meanwhile is left
 * alone). Without the routine the actor stays where it is.
 */
class WalkRoutine(actor: TownActor) : ActorScript(actor) {
    override fun onActivate() {
        actor.getController().setPose(POSE)
    }

    override fun onTick(timeDelta: Long) {
        actor.walk(timeDelta)
        val body = actor.getController()
        if (body.getCurrentArmature()?.name == POSE) body.isPlaying = !actor.walkTarget.isNaN()
    }

    companion object {
        const val POSE = "Profile"
    }
}
