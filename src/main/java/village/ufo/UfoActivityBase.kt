package village.ufo

import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.ScriptAction

/**
 * A scene the UFO [ufo] plays with an animal, its partner [partner]: the UFO's part is queued by
 * [beginAbduction], the animal's by [beginEnding].
 */
abstract class UfoActivityBase(val ufo: Ufo, private val partner: ArenaActor) {
    /**
     * The UFO, as the actor of the scene.
     */
    val animal: ArenaActor
        get() = ufo

    fun getPartner(): ArenaActor = partner

    /**
     * Called when the scene ends: the UFO's speed is set back.
     */
    open fun resetSpeed() {
        ufo.setSpeedFactor(1f)
    }

    /**
     * Called before either part is queued.
     */
    open fun prepareStart() {}

    abstract fun beginAbduction(script: ScriptArenaActor)

    abstract fun beginEnding(script: ScriptArenaActor)

    /**
     * Waits until [partner] is taken (hidden), then plays [animName] once on the UFO's track 0 if it
     * has it.
     */
    class EndTask(private val animName: String, private val partner: ArenaActor) : ScriptAction() {
        private var playing = false

        override fun doTick(f: Float) {
            if (playing) return
            if (partner.isVisible) return
            val actor = script.getArenaActor() as ArenaActor
            if (!actor.spineObject.state.hasAnimation(animName)) {
                finish()
                return
            }
            playing = true
            actor.playAnimation(0, animName, listener = { finish() })
        }

        override fun skip() {
            super.skip()
            finish()
        }
    }
}
