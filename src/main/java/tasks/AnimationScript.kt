package tasks

import app.actions.ArenaActor
import app.tasks.ScriptAction
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays [animName] once on track 0 of the scene's actor and finishes when it has played; with
 * [continued] it goes on from the animation before without a blend (e.g. a loop of an exercise).
 */
class AnimationScript(private val animName: String, private val continued: Boolean = false) : ScriptAction() {
    private var entry: SpineTrackEntry? = null

    override val name: String
        get() = "animation($animName)"

    override fun doStart() {
        val actor = script.getArenaActor() as ArenaActor
        if (!actor.spineObject.state.hasAnimation(animName)) {
            finish()
            return
        }
        val scene = script as? WalkAnimations
        val current = actor.getTrackAnimNames()[0] ?: ""
        val mix = if (continued || scene == null) 0f else scene.getTransitionDuration(current, animName)
        entry = actor.playAnimation(0, animName, false, false, script.speedFactor, mix)
    }

    override fun doTick(f: Float) {
        val e = entry ?: return
        if (e.isComplete) finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
