package app.dog

import chance.Chance
import script.Script
import village.Pose

/**
 * The dog's own script: it runs until cancelled, and whenever the dog has nothing to do it picks
 * one of the dog's activities: idling about, digging (not in winter), howling at night, or in
 * winter diving under the snow when there is room for it. Steps added to it ([add],
 * [addWithFinish]) run first.
 */
class DogScript() : ScriptBase("dog") {
    private var landed = false
    private var startCallback: (() -> Unit)? = null

    /**
     * A script meant for [dog].
     */
    constructor(dog: DogActor) : this() {
        setActor(dog)
    }

    /**
     * Whether the dog starts having just landed (from the UFO): it then stands and shakes itself
     * first.
     */
    fun setLanded(value: Boolean = true) {
        landed = value
    }

    /**
     * Sets [callback], called when the script starts.
     */
    fun onStart(callback: () -> Unit) {
        startCallback = callback
    }

    /**
     * Queues [script], a step of a scene the dog is in (e.g. the check that ends its part), and
     * [onFinish] to be called when it is done: when it has finished, or has no step left after its
     * start.
     */
    override fun addWithFinish(script: Script, onFinish: () -> Unit) {
        add(StepScript(script))
        addCallback { onFinish() }
    }

    private class StepScript(private val sub: Script) : app.tasks.ScriptAction() {
        override fun doStart() {
            sub.actor = script.actor
            sub.start()
            finishIfDone()
        }

        override fun doTick(f: Float) {
            sub.tick(f)
            finishIfDone()
        }

        private fun finishIfDone() {
            if (isFinished || !sub.isFinished && (sub.currentAction != null || !sub.commandProcessor.isEmpty())) return
            sub.finish()
            finish()
        }
    }

    /**
     * Queues the dog's change to [pose], as [setPosture].
     */
    fun setPose(pose: Pose) {
        setPosture(pose)
    }

    override fun onStart() {
        startCallback?.invoke()
        if (landed) {
            setPosture(Pose.STAND)
            playAnimation("idle/shakes_off")
        }
    }

    override fun onIdle() {
        val dog = getDog()
        val winter = getWeather().getSeason() == "winter"
        val choices = mutableListOf<Pair<Float, () -> Unit>>(
            0.7f to { addScript(DogIdleScript()) }
        )
        if (!winter) {
            choices.add(0.15f to { addScript(DigSiteScript(dog.getBone())) })
        } else if (UnderSnowScript.isPastSnowEnd(dog)) {
            choices.add(0.15f to { addScript(SnowEntryScript()) })
        }
        if (getWeather().getDay().isNight()) {
            choices.add(0.1f to { addScript(DogHowlScript()) })
        }
        Chance.runWeighted(*choices.toTypedArray())
    }
}
