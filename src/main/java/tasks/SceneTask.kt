package tasks

/**
 * A step of a scene: [onStart] when it starts, [onUpdate] each frame with the seconds passed,
 * until [finish]; [describe] names it.
 */
abstract class SceneTask : app.tasks.ScriptAction() {
    override val name: String
        get() = describe()

    open fun describe(): String = javaClass.simpleName

    override fun onUpdate(dt: Float) {}

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
