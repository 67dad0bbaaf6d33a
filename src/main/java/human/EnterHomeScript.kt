package human

import app.tasks.ScriptAction
import game.skate.WalkAnimations

/**
 * The human walks to his door and enters his home (with the scene's [HomeAnims.inAnim] when it set
 * one); his scene ends there.
 */
class EnterHomeScript : ScriptAction() {
    override val name: String
        get() = "enterHome"

    private val scene: WalkAnimations
        get() = script as WalkAnimations

    override fun doStart() {
        val human = scene.human
        val entry = human.createEntryTask()
        human.homeAnims?.let { entry.pair = Pair(it.inAnim, entry.pair?.second ?: "open_home_in") }
        scene.taskRunner.add(WalkAnimations.WalkTask(human.getDoorPoint().coords()[0]))
        scene.taskRunner.add(entry)
        scene.taskRunner.start()
    }

    override fun doTick(f: Float) {
        if (scene.taskRunner.currentTask != null) return
        // The scene ends first, so that no further step is asked of it.
        scene.finish()
        finish()
    }
}
