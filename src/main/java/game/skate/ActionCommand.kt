package game.skate

import app.actions.ArenaTarget
import app.tasks.ScriptAction
import app.village.moroz.Gift
import script.Script as TargetScript

/**
 * Runs the scene of the target [target] on the script's actor (a gift's unwrapping, a pet
 * scene...) and finishes when it ends; at once when the target has no scene.
 */
class ActionCommand(private val target: ArenaTarget) : ScriptAction() {
    private var scene: TargetScript? = null

    override fun doStart() {
        val s = (target as? Gift.GiftFlight)?.createScene() ?: target.createScript()
        if (s == null) {
            finish()
            return
        }
        target.activate()
        scene = s
        s.actor = script.actor
        s.onFinishSignal.addOnce { _: Any? ->
            target.deactivate()
            finish()
        }
        s.start()
    }

    override fun doTick(f: Float) {
        scene?.tick(f)
    }

    override fun skip() {
        super.skip()
        scene?.cancel()
    }
}
