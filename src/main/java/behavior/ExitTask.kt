package behavior

import app.tasks.ScriptAction
import game.skate.WalkAnimations
import movement.ArriveTask
import movement.WalkToPointTask

/**
 * The scene's human leaves: he walks to his door (spot 2) and goes in, as the next steps.
 */
class ExitTask : ScriptAction() {
    override fun doStart() {
        val scene = script as WalkAnimations
        val steps = listOf(
            WalkAnimations.TaskStep(WalkToPointTask(2)),
            WalkAnimations.TaskStep(ArriveTask()),
            WalkAnimations.TaskStep(scene.human.createEntryTask())
        )
        scene.commandProcessor.addAll(0, steps)
        finish()
    }
}
