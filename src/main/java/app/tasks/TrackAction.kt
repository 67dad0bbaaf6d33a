package app.tasks

/**
 * Runs the step [step] of another actor's track (e.g. readying the pig) within this script, and
 * finishes with it.
 */
class TrackAction(private val step: ScriptAction) : ScriptAction() {
    override fun doStart() {
        step.start(script)
        if (step.isFinished) finish()
    }

    override fun doTick(f: Float) {
        step.tick(f)
        if (step.isFinished) finish()
    }
}
