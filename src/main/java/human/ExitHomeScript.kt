package human

import app.tasks.ScriptAction
import engine.startTrack
import game.skate.WalkAnimations

/**
 * The human comes out of his home: he shows at the door playing his home-out animation (the
 * scene's [HomeAnims.outAnim] when it set one) and the step ends when it has played.
 */
class ExitHomeScript : ScriptAction() {
    private var timeLeft = 0f

    override val name: String
        get() = "exitHome"

    override fun doStart() {
        val human = (script as WalkAnimations).human
        val door = human.getDoorPoint().coords()
        human.worldX = door[0]
        human.worldZ = door[1]
        human.direction = 2
        human.setVisible(true)
        val anim = human.homeAnims?.outAnim ?: human.resolveAnimName(0).first
        val entry = human.spineController.startTrack(0, anim, false)
        timeLeft = if (entry != null) entry.trackDuration / human.timeScale else 0f
        if (timeLeft <= 0f) finish()
    }

    override fun doTick(f: Float) {
        timeLeft -= f
        if (timeLeft <= 0f) finish()
    }
}
