package app.tasks

import app.actions.ArenaTarget
import app.village.moroz.Gift
import game.skate.KnitBenchScript
import script.Script

/**
 * The scene an actor plays at a target: the one the gift's target was given, or else a walk to
 * the target and its start activity.
 */
object TargetScenes {
    fun sceneOf(target: ArenaTarget): Script {
        if (target is Gift.GiftFlight) {
            val scene = target.createScene()
            if (scene != null) return scene
        }
        return KnitBenchScript(target)
    }
}
