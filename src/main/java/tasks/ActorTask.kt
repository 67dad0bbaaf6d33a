package tasks

import app.actions.ArenaActor
import grandpa.GrandpaActor2

/**
 * A step of a grandpa scene, run by the scene as a script step ([Step]): [onStart] when it
 * starts, [onUpdate] each frame with the seconds passed, until [finish]; [getName] names it.
 */
abstract class ActorTask {
    lateinit var scene: GrandpaActor2
        private set

    var isFinished = false
        private set

    private var step: Step? = null

    open fun getName(): String = javaClass.simpleName

    open fun onStart() {}

    open fun onUpdate(e: Float) {}

    fun finish() {
        if (isFinished) return
        isFinished = true
        step?.finish()
    }

    /**
     * Finishes the task once the animation on [track] has played out, calling [onEnd] first.
     */
    fun finishOnTrackEnd(track: Int, e: Float, onEnd: () -> Unit) {
        val entry = (scene.getArenaActor() as ArenaActor).getTrackEntries()[track]
        if (entry == null || entry.isComplete) {
            onEnd()
            finish()
        }
    }

    /**
     * The script step running [task] in its scene.
     */
    class Step(private val task: ActorTask) : app.tasks.ScriptAction() {
        override val name: String
            get() = task.getName()

        override fun doStart() {
            val scene = script as GrandpaActor2
            task.scene = scene
            task.step = this
            scene.onCommandQueued(task)
            task.onStart()
            if (task.isFinished) finish()
        }

        override fun doTick(f: Float) {
            task.onUpdate(f)
        }

        override fun skip() {
            super.skip()
            if (isStarted) task.finish()
        }
    }
}
