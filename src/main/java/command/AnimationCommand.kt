package command

import spine.actor.SpineActor

/**
 * Starts [name] looping on track 0 of the script's actor.
 */
class AnimationCommand(private val animName: String) : ScriptCommand() {
    override fun getTypeName() = "Animation($animName)"

    override fun doStart() {
        val actor = owner.getArenaActor() as SpineActor
        if (actor.spineObject.state.hasAnimation(animName)) {
            actor.playAnimation(0, animName, true)
        }
        finish()
    }
}
