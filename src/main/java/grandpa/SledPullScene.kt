/*
 * Pulls a partner on a sled. The actor gets a sled config and extended bounds, starts off-screen,
 * waits for the partner, then runs the partner's sled script while an inertia step moves the sled.
 * onStep keeps the partner on the sled each tick. The finished flag, set when the partner's script
 * is cancelled, stops that syncing and decides how doFinish ends the partner script.
 */
package grandpa

import app.actions.ArenaActor
import app.actions.FinishAction
import village.grandma.GrandmaSledScript
import village.grandma.GrandmaWanderScript
import motion.SomeInertia
import orientation.Directions
import app.pig.scene.PigSitPulledSledScript
import game.actor.ActorConfig
import script.ScriptResult
import tasks.PartnerWaitTask

class SledPullScene(private val partner: ArenaActor) : SceneBase("ScriptGrandpaSledPull") {
    private var finished = false

    private fun runPartnerScript(it: ScriptResult) {
        partner.stopActor()
        partner.direction = actor.direction
        if (partner.name == "pig") {
            partner.direction = Directions.direction()
        }
        // Only pig and grandma are handled; any other name throws.
        val partnerScript = when (partner.name) {
            "pig" -> PigSitPulledSledScript()
            "grandma" -> {
                val res = GrandmaWanderScript()
                res.setOwner(grandma)
                res.queueScript(GrandmaSledScript())
                res
            }

            else -> throw IllegalStateException("Unexpected partner ${partner.name}")
        }
        partner.runScript(partnerScript) {
            onPartnerScriptDone(it)
        }
    }

    private fun onPartnerScriptDone(it: ScriptResult) {
        // A cancelled partner script ends the whole scene.
        if (it.isCancelled) {
            finished = true
            finish()
        }
    }

    override fun isAvailableInWinter(): Boolean {
        return !navigation.isRunning && currentSeason == "winter"
    }

    override fun doFinish() {
        // Cancellation passes to the partner. A normal finish also finishes the partner's script
        // unless the partner already ended it.
        if (isCancelled) {
            partner.currentScript?.cancel()
        } else if (!finished) {
            partner.currentScript?.finish()
        }
        actor.config = null
        actor.bounds.set(actor.defaultBounds())
        tearDown()
    }

    override fun doStart() {
        setUp()
        actor.config = ActorConfig().also { it.name = "sled" }
        actor.attachActorToSlot("sled/0")
        actor.bounds.set(actor.extendedBounds())
        actor.scale = world.player.viewport.scale
        actor.direction = Directions.direction()
        // Starts outside the viewport, on the side given by the random direction.
        actor.worldX = actor.getOffViewportWorldX(Directions.directionOffset(actor.direction))
        queueCallback(PartnerWaitTask(partner.locate()))
        runPending {
            runPartnerScript(it)
        }
        val pull = SomeInertia()
        pull.enabled = true
        queueCallback(pull)
        queueCallback(FinishAction())
    }

    override fun onStep(l: Long) {
        if (finished) return
        partner.worldX = actor.worldX
        if (partner.name == "pig" && partner.direction != actor.direction) {
            // A pig facing the other way is shifted by -358 times scale and direction sign, e.g.
            // -358 at scale 1 and sign 1.
            partner.worldX += partner.projectionScale * -179f * actor.directionSign * 2
        }
        partner.worldZ = actor.worldZ + 2
    }

    companion object

}
