package app.tasks

import script.Script

/**
 * A step of an actor's script that may put further steps in front of the script's queue
 * ([Script.commandProcessor]) when it starts, in [queuePoseChanges], before it finishes.
 */
open class ScriptTask() : ScriptAction() {
    /**
     * The script running this task.
     */
    val owner: Script
        get() = script

    private var subScript: Script? = null

    /**
     * A task that runs [subScript] on the owner's actor and finishes when it finishes.
     */
    constructor(subScript: Script) : this() {
        this.subScript = subScript
    }

    /**
     * A task that runs the scene of [target] (the gift's unwrapping, the bench item's activity)
     * on the owner's actor. (H12)
     */
    constructor(target: app.actions.ArenaTarget) : this(TargetScenes.sceneOf(target))

    private var finishedListener: ((Script) -> Unit)? = null

    /**
     * Calls [listener] with the task's script (its own or the owner) when the task finishes.
     * (H12)
     */
    fun onFinished(listener: (Script) -> Unit) {
        finishedListener = listener
    }

    override fun finish() {
        val wasFinished = isFinished
        super.finish()
        if (!wasFinished && (subScript != null || isStarted)) finishedListener?.invoke(subScript ?: script)
    }

    private var activity: String? = null

    /**
     * The activity the actor goes for while the task runs. (H12)
     */
    fun setActivity(value: String) {
        activity = value
    }

    open fun getTypeName(): String = name

    override fun doStart() {
        val going = activity
        val human = script.actor as? spine.actor.SpineActor
        if (going != null && human != null) {
            human.setGoingActivity(null)
            human.setGoingActivity(going)
        }
        val sub = subScript
        if (sub != null) {
            sub.actor = script.actor
            // A script that already ran to its end (started before it was queued) is done (H13).
            if (sub.isFinished) {
                finish()
                return
            }
            sub.onFinishSignal.addOnce { _: Any? -> finish() }
            sub.start()
            return
        }
        queuePoseChanges()
    }

    override fun doTick(f: Float) {
        subScript?.tick(f)
    }

    /**
     * Queues the steps this task stands for; a task that only queues steps finishes here.
     */
    open fun queuePoseChanges() {}
}
