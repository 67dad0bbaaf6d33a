/*
 * Drives grandma sitting on a bench. doStart plays the sit-down animation, subscribes to scene
 * events and announces itself. Each onUpdate then waits on a running interaction, queues another
 * idle loop, or, after the time limit, plays the stand-up animation and finishes. Events reach
 * handleEvent through onEvent. There they turn her head toward the tractor or a sender, answer
 * interaction requests, and create a grandpa interaction when a positive response arrives. The
 * leaving flag, the current interaction and interactionCount are shared between the update path
 * and the event path.
 */
package village.grandma

import app.actions.ArenaActor
import app.actions.ArenaTarget
import script.EventBus
import app.actions.Interaction
import app.arena.ArenaNode
import app.config.BuildFlags
import app.dog.InteractionScript
import app.log.AppLogger
import app.scene.SceneType
import app.tasks.ActionBase
import game.skate.HumanActor
import rs.core.MpLogger
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import village.cat.CatActor
import grandpa.GrandpaArtist
import village.grandpa.GrandpaInteractionScript
import village.interaction.GrandpaBenchAltInteraction
import village.interaction.GrandpaBenchInteraction

class GrandmaBenchScript : GrandmaBase("grandma_bench"), EventBus.Listener {

    companion object {
        /**
         * Time limit in seconds, compared with elapsedSeconds in onUpdate: 10 when MpLogger.rd is
         * set, otherwise 180.
         */
        private val maxBenchSeconds = if (MpLogger.rd) 10f else 180f

        /**
         * The four wake-up animation names, split on single spaces; animNames includes them too.
         */
        val wakeUpAnims = ("bench/wake_up_grandpa bench/wake_up_grandpa2 bench/wake_up_grandpa3 bench/wake_up_grandpa4").split(' ').toTypedArray()
    }


    /**
     * Set only once the time limit has passed; after that, onUpdate plays bench/end and finishes,
     * and canResolveBench refuses requests.
     */
    private var leaving = false
    /**
     * Counts accepted interaction responses; once it reaches 2, idle loops stop broadcasting
     * interaction requests.
     */
    private var interactionCount = 0

    /**
     * canPlayAnim returns false for any of these names, as well as for any name containing
     * cat/pet.
     */
    private val animNames = arrayOf("bench/start", "bench/end", "bench/idle") + Companion.wakeUpAnims + arrayOf("monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")


    /**
     * Dog and cat requests are accepted only while grandma is spawned, not leaving and not already
     * in an interaction; the artist branch skips this check.
     */
    private fun canResolveBench(): Boolean {
        return grandma.isSpawned && !leaving && interaction == null
    }

    /**
     * Bench target, created on first access; its default node is this script.
     */
    val benchTarget: ArenaTarget by lazy {
        this@GrandmaBenchScript.GrandmaBenchActor()
    }


    /**
     * Only the animation on track 0 is checked, so during bench/end, sleep or wake-up animations
     * the head mode stays as it is.
     */
    private fun lookAtActor(actor: Actor) {
        // Only turn the head while sitting on the bench
        if (listOf("bench/start", "bench/idle").contains(arena.animations[0])) {
            humanActor.setHeadMode(HumanActor.HeadMode.TARGET, actor, 8000)
        }
    }

    override fun requestFinish() {
        super.requestFinish()
        p("ScriptGrandmaBench.requestFinish()")
    }

    override fun canPlayAnim(baseAnim: String): Boolean {
        if (animNames.contains(baseAnim) || baseAnim.contains("cat/pet")) return false
        return super.canPlayAnim(baseAnim)
    }

    override fun onUpdate() {
        // Debug builds throw here; other builds report the error and re-activate grandma so the
        // bench logic can continue.
        if (!grandma.isSpawned) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (BuildFlags.debug) throw e
            AppLogger.report(e)
            grandma.activateActor()
        }

        // An unfinished interaction is left to run, grandma waiting on the bench (with nothing
        // queued the script would end); a finished one is cleared before idle or exit is queued.
        if (interaction != null && !interaction!!.isFinished) {
            queueWait(1_000)
            return
        }
        interaction = null

        // Checked only after any interaction has finished, so a long interaction can keep her on
        // the bench past the limit.
        if (elapsedSeconds > maxBenchSeconds) {
            leaving = true
        }

        if (leaving) {
            playAnim(PlayAnimAction("bench/end"))
            finish()
            return
        }
        // Each idle loop queued here sends an interaction request from PlayAnimAction while fewer
        // than two interactions have started.
        playAnim(PlayAnimAction("bench/idle"))
    }

    /**
     * Unknown event names are ignored; checkNotNull throws if a handled event arrives without a
     * sender.
     */
    fun handleEvent(event: EventBus.Event) {
        p("===" + sprite.name + ".onEvent(" + event.name + ")")

        when (event.name) {
            "appear" -> {
                val gr = checkNotNull(event.sender)
                if (gr.sprite.name == "tractor") {
                    humanActor.setHeadMode(HumanActor.HeadMode.TARGET, gr.sprite)
                }
            }

            "disappear" -> {
                val gr = checkNotNull(event.sender)
                if (gr.sprite.name == "tractor") {
                    // The head goes back to random only if the tractor is still the target, so a
                    // newer target is kept.
                    if (humanActor.targetActor == gr.sprite) {
                        humanActor.setHeadMode(HumanActor.HeadMode.RANDOM)
                    }
                }
            }

            "beware_road", "dog_bark" -> {
                lookAtActor(checkNotNull(event.sender?.sprite))
            }

            "interaction_response" -> {
                val gr = checkNotNull(event.sender)
                if (gr is GrandpaInteractionScript) {
                    // A value of 1 means accepted: the count rises and one of two bench
                    // interactions is chosen with equal odds. A value of 0 changes nothing.
                    if (event.value == 1) {
                        interactionCount++
                        this.interaction = if (random.nextInt(2) == 0) GrandpaBenchInteraction(gr, this, Interaction.Side.BOTH) else GrandpaBenchAltInteraction(gr, this, Interaction.Side.BOTH)
                    }
                }
            }

            "interaction_request" -> {
                p("ScriptGrandmaBench, interaction-request...")
                val gr = checkNotNull(event.sender)
                // The artist running GrandpaArtist always gets 1. A dog script whose human is
                // Grandma, or a cat, gets 1 only if canResolveBench passes, otherwise 0. Other
                // senders get no answer.
                if (gr.sprite == scene.artist && scene.artist.currentScript is GrandpaArtist) {
                    p("ScriptGrandmaBench, interaction-request artist")
                    commandBuilder.event(EventBus.Event("interaction_response", this, 1))
                } else if (gr is InteractionScript && gr.getHuman() is Grandma) {
                    p("ScriptGrandmaBench, interaction-request dog")
                    commandBuilder.event(EventBus.Event("interaction_response", this, if (canResolveBench()) 1 else 0))
                } else if (gr is CatActor) {
                    p("ScriptGrandmaBench, interaction-request cat")
                    commandBuilder.event(EventBus.Event("interaction_response", this, if (canResolveBench()) 1 else 0))
                }
            }
        }
    }


    /**
     * Only an approach by the target named grandpa turns her head; any other target is ignored.
     */
    override fun onApproach(data: ArenaActor.ApproachData) {

        val target = checkNotNull(data.target)

        if (target.name == "grandpa") {
            lookAtActor(target)
            return
        }
    }


    /**
     * Undoes the registration from doStart by removing this listener and unregistering the
     * grandma_bench name.
     */
    override fun doFinish() {
        p("ScriptGrandmaBench.doFinish()")
        commandBuilder.remove(this)
        commandBuilder.unregister("grandma_bench")
    }

    /**
     * Every value is cast to EventBus.Event; any other type throws ClassCastException.
     */
    override fun onEvent(value: Any?) {
        handleEvent(value as EventBus.Event)
    }

    override fun doStart() {
        animationController.isEnabled = false
        sceneObjects.add(scene.artist)

        playAnim(PlayAnimAction("bench/start"))

        commandBuilder.register("appear", this)
        commandBuilder.register("disappear", this)
        commandBuilder.register("dog_bark", this)
        commandBuilder.register("beware_road", this)
        commandBuilder.register("interaction_request", this)
        commandBuilder.register("interaction_response", this)

        addApproach(ArenaActor.ApproachData("grandpa", priority = 100f))
        // Sent as a priority event, after the listeners and the grandpa approach are in place.
        commandBuilder.event(EventBus.Event("grandma_bench", this, priority = true))

    }

    /**
     * Sitting down and standing up happen in place: a direction change uses rotation/0, otherwise
     * no walk animation is played.
     */
    override fun resolveWalkAnim(walkAnim: String, newDir: Boolean): String? {
        if (walkAnim == "bench/start" || walkAnim == "bench/end") {
            if (newDir) return "rotation/0"
            return null
        }
        return super.resolveWalkAnim(walkAnim, newDir)
    }


    override fun getBlendTime(cur: String, next: String): Float {
        // Blending out of bench/end always takes a fixed 0.25, whatever animation comes next.
        if (cur == "bench/end") return 0.25f
        return super.getBlendTime(cur, next)
    }

    /**
     * Target at node 34 with a 65 x offset, facing 1 and ignoring bounds, in the arena area mapped
     * to this sprite.
     */
    private inner class GrandmaBenchActor : ArenaTarget() {
        init {
            nodeId = 34
            area = this@GrandmaBenchScript.scene.arenaContext[this@GrandmaBenchScript.sprite]
            xOffset = 65f
            this.facing = 1
            this.ignoreBounds = true
        }

        override fun createDefaultNode(): ArenaNode {
            return this@GrandmaBenchScript
        }
    }



    /**
     * Plays one named animation on track 0 without looping, and advances that track as the action
     * progresses.
     */
    inner class PlayAnimAction(private val actionName: String) : ActionBase() {
        private val animType = "action"
        override fun getType(): String = animType


        override fun playAnimation() {
            this@GrandmaBenchScript.arenaActor.play(0, actionName, false)

            // Passes interactionId along with the request.
            if (actionName == "bench/idle" && interactionCount < 2) {
                commandBuilder.event(EventBus.Event("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.interactionId))
            }

        }

        override fun onProgress(f: Float) {
            updateProgress(f)
            advanceTrack(0, f)

        }
    }

}
