/*
 * Plays grandma taking the milk bowl out or putting it in, depending on mode, take_out or take_in.
 * doStart locks and resets the bowl slot, then queues a reset, a placeholder, the serve action and
 * a fallback; doFinish unlocks the slot. The serve action places her at the bowl and plays
 * bowl_milk/<mode> on track 0, along with a matching animation on the bowl actor. Spine events go
 * to handleSpineEvent, which opens or closes the bowl and ends the action.
 */
package village.grandma

import app.scene.SceneActor
import app.tasks.ActionBase
import game.skate.HumanScript
import rs.core.p
import village.actions.ResetAction
import village.actions.SpineArenaFallback

class GrandmaMilkBowlScript(val mode: String = "take_out") : GrandmaBase("grandma_milk_bowl_serve") {

    companion object {

    }

    private fun getBowlSlot(): SceneActor {
        return scene.bowl
    }

    override fun canPlayAnim(baseAnim: String): Boolean {
        return false
    }


    override fun onUpdate() {
    }

    override fun doFinish() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        getBowlSlot().isLocked = false
    }

    override fun doStart() {
        // check throws if the slot is already locked, so the lock must be free before this script
        // starts.
        check(!getBowlSlot().isLocked)
        getBowlSlot().isLocked = true
        p("ScriptGrandmaMilkBowlServe.doStart()")

        getBowlSlot().reset()

        playAnim(ResetAction())
        playAnim(HumanScript.PlaceholderAction())
        playAnim(MilkBowlServeAction())
        playAnim(SpineArenaFallback())
    }

    private fun handleSpineEvent(
        action: MilkBowlServeAction,
        trackIndex: Int,
        eventName: String
    ) {
        // Track 5 drives the bowl: take_out opens it on the on event, and take_in sets the milk
        // attachment and closes it on the off event. Any event on track 3 ends the action.
        when (trackIndex) {
            5 -> {
                if (mode == "take_out" && eventName == "on") getBowlSlot().open()
                if (mode == "take_in" && eventName == "off") {
                    arena.getSkeleton().setAttachment("milk", "milk")

                    getBowlSlot().close()
                }
            }

            3 -> {
                action.finish()
            }
        }
    }

    inner class MilkBowlServeAction : ActionBase() {
        override fun getType(): String {
            return homeAnim
        }

        private val homeAnim = "home_milk_bowl_${mode}"

        override fun onProgress(f: Float) {

            val entry = arena.getCurrentEntry()
            // Fraction of the current loop; for example, 1.5 into a 2.0 track gives 0.75, which is
            // in front for both modes (take_out from 0.6, take_in from 0.4, both until 0.8).
            val t = (entry.getTrackTime() / entry.getTrackDuration()) % 1f

            // The bowl is drawn in front only in the middle part of the animation
            if (t > (if (mode == "take_out") 0.6f else 0.4f) && t < 0.8) {

                // NaN means no pseudo-Z override; the value is written only when it switches, not
                // on every frame.
                if (owner.getPseudoZ().isNaN()) {
                    owner.setPseudoZ(1090f)
                }
            } else {
                if (!owner.getPseudoZ().isNaN()) {
                    owner.setPseudoZ(Float.NaN)
                }
            }
        }

        override fun playAnimation() {
            this@GrandmaMilkBowlScript.direction = 2
            owner.setWorldX(scene.bowlActor.getWorldX())
            owner.setWorldZ(1219f)
            owner.setVisible(true)

            val entry = checkNotNull(arenaActor.play(0, "bowl_milk/${mode}", false, false))

            entry.setListener { _, trackIndex, _, eventName ->
                handleSpineEvent(
                    this,
                    trackIndex,
                    eventName
                )
            }
            scene.bowlActor.play("grandma/${mode}", animSpeed)
            scene.bowlActor.playIdle("idle", animSpeed, true)

        }
    }

}
