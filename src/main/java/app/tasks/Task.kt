package app.tasks

import grandpa.GrandpaActor2

/**
 * A step of a grandpa scene: [onStart] when it starts, [update] each frame with the seconds
 * passed, until [finish]. [owner] is the scene running it.
 */
abstract class Task : ScriptAction() {
    val owner: GrandpaActor2
        get() = script as GrandpaActor2

    override val name: String
        get() = describe()

    override fun doTick(f: Float) {
        update(f)
    }

    open fun update(deltaTime: Float) {}

    open fun describe(): String = javaClass.simpleName

    override fun finish() {
        super.finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
