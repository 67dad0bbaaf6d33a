/*
 * Runs a two-actor swing scene on the cloud layer's spine prop. Each planning call from either
 * actor moves a shared counter up by one, and halfCounter picks the phase: start at 0, a mega
 * transition at megaIndex, finish once it reaches threshold, and a default swing otherwise. When
 * grandpa and grandma calls alternate, both actors play the same phase on each half step.
 * SwingAnimation copies each actor animation onto the prop, and the two inner targets build idle
 * nodes that wait for the prop and then hand interaction back to this scene.
 */
package app.pets.scenes

import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import village.IdleTarget
import tasks.AnimationTask
import tasks.ResetTask
import targets.ArenaTargetTask
import grandpa.GrandpaActor
import grandpa.GrandpaActor2
import random.RandomSource
import model.ActorKinds
import wait.WaitTask
import village.grandma.Grandma
import village.grandma.GrandmaBase
import nodes.ArenaNode

class Swings (val grandpa: GrandpaActor, private val grandma: Grandma): SwingsBase(grandpa, grandma) {
    val animFolder = "swings"
    var level = 1
        private set
    private var kind = ActorKinds.Kind.TREE
    private val period = 8
    /**
     * Number of half steps before the finish branch runs, drawn once per scene.
     */
    private val threshold = RandomSource.randomInt(3, 15)
    private var finishAnim = "swings/finish"
    private var finishMegaAnim = "swings/finish_mega"

    // Swing round at which the swinging turns mega, or -1 if it never does
    private val megaIndex = if (RandomSource.randomFloat() < 0.5f) threshold / 2 else -1
    private var midSwing = false
    private var mega = false

    override fun planForGrandpa(s: ScriptArenaActor) {
        require(s is GrandpaActor2)
        // counter starts at -1, so the first two calls get counter 0 and 1, both have halfCounter
        // 0 and both play the start animation.
        advanceCounter(counter + 1)

        if (halfCounter == 0) {
            s.addActivity(ResetTask())
            s.addActivity(SwingAnimation("swings/start"))
        } else if (halfCounter >= threshold) {
            s.addActivity(ResetTask())
            if (mega) {
                s.addActivity(SwingAnimation("swings/finish_mega"))
            } else {
                // The actor plays finishAnim, while overrideAnim sets the prop to "swings/finish".
                s.addActivity(SwingAnimation(finishAnim).apply { overrideAnim = "swings/finish" })
            }
            // Runs after the queued animation and releases the actor from this scene.
            s.queueCallback {
                s.arenaActor.reset()
                s.extractAI()
            }
        } else if (midSwing) {
            s.addActivity(ResetTask())
            s.addActivity(SwingAnimation("swings/default_to_mega"))
        } else {
            s.addActivity(ResetTask())
            s.addActivity(SwingAnimation(getDefaultAnimation()))
        }
    }

    override fun planForGrandma(s: ScriptArenaActor) {
        require(s is GrandmaBase)
        advanceCounter(counter + 1)
        if (halfCounter == 0) {
            s.addActivity(ResetTask())
            s.queueCallback { }

            s.playAnimation("swings/start")
        } else if (halfCounter >= threshold) {
            s.addActivity(ResetTask())
            // In the non-mega case getFinishAnimation returns "swings/finish". The mega variant is
            // the one picked at random in prepareFinish.
            s.playAnimation(if (mega) finishMegaAnim else getFinishAnimation())
            s.queueCallback {
                // prepareFinish attached grandma to the prop, so she is detached before her actor
                // is reset.
                if (spine.hasAttachedActor(grandma)) {
                    spine.detachActor(grandma)
                }

                s.arenaActor.reset()
                s.extractAI()
            }
        } else if (midSwing) {
            s.addActivity(ResetTask())
            s.playAnimation("swings/default_to_mega")
        } else {
            s.addActivity(ResetTask())
            s.playAnimation(getDefaultAnimation())
        }
    }

    private fun getFinishAnimation(): String {
        return if (mega) "swings/finish_mega" else "swings/finish"
    }

    private fun getDefaultAnimation(): String {
        return if (mega) "swings/default_mega" else "swings/default"
    }

    /**
     * Grandma is attached to the prop's "behind_trunk" slot, so she moves with the swing until the
     * finish callback or playIdle detaches her.
     */
    override fun prepareFinish() {
        stage.cloudLayer.setCloudsEnabled(true)
        finishAnim = "swings/finish"
        finishMegaAnim = if (RandomSource.randomBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        spine.attachActorToSlot(grandma, "behind_trunk", "behind_trunk")
    }

    override fun updateState() {
        // advanceCounter calls this only on even counter values, so it runs once per half step,
        // before the two calls that use it.
        midSwing = megaIndex != -1 && halfCounter == megaIndex
        if (midSwing) {
            // threshold / 2 is below any positive threshold, so the mega transition comes before
            // the finish.
            check(megaIndex < threshold)
            // mega is never cleared, so every later default and finish animation uses its mega
            // variant.
            mega = true
        }
    }

    override fun playIdle() {
        // Detaching first keeps grandma from staying on the prop while it plays idle.
        if (spine.hasAttachedActor(grandma)) {
            spine.detachActor(grandma)
        }

        spine.spineObject.setAnimation("idle")
    }

    val spine
        get() = stage.cloudLayer.spineActor

    inner class GrandpaSwingsSequence : ArenaTarget() {

        init {
            // Both targets use the same nodeId, period, and direction, level. Their zOffset values
            // have opposite signs.
            nodeId = period
            zOffset = 1f
            direction = level
            ignoreBounds = true
        }

        override fun createDefaultNode(): ArenaNode {
            val nonGrandpa = object : GrandpaActor2("grandpa_swings") {
                // The node refuses every animation request, so only its own onThinkIdle logic
                // chooses what it plays.
                override fun acceptsAnim(baseAnim: String): Boolean {
                    return false
                }

                override fun onThinkIdle() {
                    if (arena.hasAnimation(animFolder) && animations.hasAnimation(animFolder)) {
                        // If the actor is already playing the swings animation, it scratches its
                        // head. Otherwise a callback sets this scene as its interaction.
                        if (animations.currentAnimation == animFolder) {
                            playAnimation("mini_scene/scratch_head")
                            return
                        }

                        queueCallback {
                            interaction = this@Swings
                        }
                    } else {
                        // When the swings animation is not available, the actor walks to an idle
                        // target, ignoring bounds, and then waits.
                        IdleTarget().let { idleTarget ->
                            idleTarget.ignoreBounds = true
                            insertActivity(ArenaTargetTask(idleTarget))
                            addActivity(WaitTask())
                        }
                    }
                }

                override fun onExit() {
                    arena.stopAll()
                }
            }

            return nonGrandpa
        }
    }

    inner class GoSequence : ArenaTarget() {

        init {
            direction = level
            nodeId = period
            zOffset = -1f
            ignoreBounds = true
        }

        override fun createDefaultNode(): ArenaNode {
            return object : GrandmaBase("go") {
                override fun acceptsAnim(baseAnim: String): Boolean {
                    return false
                }

                override fun onThinkIdle() {
                    if (arena.hasAnimation(animFolder) && grandpa.hasAnimation(animFolder)) {
                        // Grandma checks grandpa's current animation, not her own, and plays idle
                        // while he swings.
                        if (grandpa.currentAnimation == animFolder) {
                            playAnimation("idle/0")
                        }
                    } else {
                        IdleTarget().let { idleTarget ->
                            idleTarget.ignoreBounds = true
                            insertActivity(ArenaTargetTask(idleTarget))
                            addActivity(WaitTask())
                        }
                    }
                }

                override fun onExit() {
                    arena.stopAll()
                }
            }
        }

    }

    inner class SwingAnimation(animName: String) : AnimationTask(animName) {
        var overrideAnim: String? = null

        override fun applyAnimation() {
            super.applyAnimation()
            // The prop plays the same animation as the actor unless overrideAnim is set.
            spine.spineObject.setAnimation(overrideAnim ?: animName)
        }

    }

}
