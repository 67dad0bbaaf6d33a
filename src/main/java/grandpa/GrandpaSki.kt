/*
 * Runs a skiing grandpa actor that crosses the winter scene between ROAD and BACKYARD. onInit sets
 * up inertia movement and a per-animation position-offset table keyed on track time, then places
 * the actor, and every placement queues a MoveSki task and sets a starting speed. Animations
 * chain: the last queued entry's listener picks the next random ski animation, and sound events on
 * track 5 play ski clips. Action events "beware_road" and "disappear" toggle beware, which slows
 * ski/walk. Idle thinking swaps places and, after maxSteps placements, may queue an exit.
 */
package grandpa

import app.actions.ActionEvents
import app.actions.FinishAction
import app.actions.Station
import app.actions.playVillageSound
import app.tasks.Task
import exit.ExitTask
import kotlin.random.Random
import math.Vec2
import app.Directions as Direction
import rs.core.p
import app.actions.ScriptArenaActor
import spine.actor.SpineActor
import util.Choices
import village.Village
import village.grandma.SkiGrandmaScript

class GrandpaSki : GrandpaActor2("grandpa_ski"), ActionEvents.Listener {
    companion object

    /**
     * Moves the owner every frame until it is far off the viewport, then hides the sprite and
     * clears its command state.
     */
    class MoveSki(private val targetX: Float) : app.tasks.Task() {
        override fun onStart() {
            owner.sprite.setVisible(true)
        }

        override fun update(deltaTime: Float) {
            // With forward (s, 0), the perpendicular term (-0, s) is scaled by baseSpeed and the
            // facing scale, so baseSpeed drives sideways sway.
            val forward = Vec2(Direction.scale(owner.sprite.direction) * 1f, 0f)
            // Forward motion plus a sideways component perpendicular to it.
            val velocity = forward.scale(owner.arenaActor.moveSpeed)
                .add(Vec2(-forward.values()[1], forward.values()[0]).scale(owner.baseSpeed * Direction.scale(owner.facing)))
            owner.commandBuilder.applyVelocity(velocity, owner.commandBuilder.acceleration(), deltaTime)
            if (owner.arenaActor.isFarOffViewport()) {
                finish()
            }
        }

        override fun finish() {
            owner.sprite.setVisible(false)
            val state = owner.commandBuilder.state()
            // Clears the slots applySpeed writes (0 and 2) plus slot 1, so the speed from placeAt
            // does not persist after the crossing.
            state.values()[0] = 0f
            state.values()[1] = 0f
            state.values()[2] = 0f
            super.finish()
        }

        override fun describe(): String {
            return "moveSki(targetX=$targetX)"
        }
    }

    /**
     * Only "run_through" changes behaviour, in onInit and pickNextAnimation, so setMode must be
     * called before onInit to take effect.
     */
    private var mode: String? = null
    /**
     * While true, ski/walk offsets drop from 4 to 2.
     */
    private var beware = false
    private var stepCount = 0
    private var currentAnim = "ski/push2"
    /**
     * These names must match the offset table, baseSpeed and applySpeed, or the actor gets NaN
     * offsets and zero speed.
     */
    private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var maxSteps = 4

    /**
     * True only when no pathfinding is running and the scene is "winter".
     */
    override val levelSet: Boolean
        get() = !pathfinder.isActive() && sceneName == "winter"

    override val baseSpeed: Float
        get() {
            // Without a track-0 entry there is no sway.
            val state = spineObject.state.getCurrent(0) ?: return 0f
            val animationName = state.animationName
            val trackTime = state.trackTime
            // Example: trackTime 0.5 s is frame 15, inside 10..21, so the result is -1.01.
            if (animationName == "ski/walk") {
                // Frame ranges at 30 fps, compared against the track time in seconds.
                return when {
                    (10 / 30f..21 / 30f).contains(trackTime) -> -1.01f
                    (32 / 30f..43 / 30f).contains(trackTime) -> 0.99f
                    else -> -0.01f
                }
            }
            return super.baseSpeed
        }

    override fun onInit() {
        commandBuilder.setInertiaMode(SpineActor.InertiaMode.INERTIA)
        commandBuilder.setInertia(0.5f)
        commandBuilder.setRotating(false)
        // Throws if track 0 is empty. Example: ski/push2 at 0.2 s (frame 6) gives 12f, halved to
        // 6f. Unknown names give NaN.
        arenaActor.setWorldPosition { name, _ ->
            val t = checkNotNull(spineObject.state.getCurrent(0)).trackTime
            // Frame ranges at 30 fps, compared against the track time in seconds.
            val result = when (name) {
                "ski/push2" -> when {
                    (4 / 30f..13 / 30f).contains(t) -> 12f
                    (48 / 30f..60 / 30f).contains(t) -> 12f
                    else -> 0f
                }

                "ski/walk2" -> when {
                    (4 / 30f..14 / 30f).contains(t) -> 8f
                    (33 / 30f..44 / 30f).contains(t) -> 8f
                    else -> 0f
                }

                "ski/walk" -> when {
                    (10 / 30f..21 / 30f).contains(t) -> if (beware) 2f else 4f
                    (32 / 30f..46 / 30f).contains(t) -> if (beware) 2f else 4f
                    else -> 0f
                }

                else -> Float.NaN
            }
            result * 0.5f
        }
        // run_through skis with no cloth.
        grandpa.setCloth(if (mode == "run_through") null else "cloth/sport2")
        stopActor()
        if (mode == "run_through") {
            placeAt(1, Village.Place.ROAD)
            // run_through makes one pass from ROAD and then finishes.
            addCommand(FinishAction())
        } else {
            var location0: Station.Place = chooseLocation()
            var direction0 = Direction.random()
            // Joins the grandma's place and direction when she is skiing, instead of the random
            // pick.
            if (partner.currentScript is SkiGrandmaScript) {
                location0 = partner.levelId
                direction0 = partner.direction
            }
            placeAt(direction0, location0)
        }
        // These subscriptions reach handleEvent through onEvent and are dropped in onDetach.
        animationController.subscribe("beware_road", this)
        animationController.subscribe("disappear", this)
        pickNextAnimation()
    }

    override fun onThinkIdle() {
        queueWait(5000L)
        // Heads away from the current side: positive worldX uses direction 1, otherwise 2.
        val direction0 = if (sprite.worldX > 0f) 1 else 2
        val level = grandpa.levelId
        val location0 = if (level == Village.Place.ROAD) Village.Place.BACKYARD else Village.Place.ROAD
        placeAt(direction0, location0)
        stepCount += 1
        if (stepCount >= maxSteps) {
            // stepCount is never reset, so after the fourth placement every idle think has a 50%
            // chance to queue ExitTask.
            if (Random.nextFloat() < 0.5f) {
                addCommand(ExitTask())
            }
        }
    }

    override fun onEvent(event: Any) {
        // Throws ClassCastException for any event that is not an ActionEvent.
        handleEvent(event as ActionEvents.ActionEvent)
    }

    private fun chooseLocation(): Village.Place {
        return Choices.pick(0.5f to Village.Place.ROAD, 0.5f to Village.Place.BACKYARD)
    }

    override fun onStart() {
        arenaActor.levelId = Station.Place.none()
    }

    override fun onDetach() {
        animationController.unsubscribe(this)
    }

    private fun pickNextAnimation() {
        // In run_through mode the pick is overwritten and nothing is played, so the chain stops.
        currentAnim = skiAnimations[random.nextInt(skiAnimations.size)]
        if (mode == "run_through") {
            currentAnim = "ski/push2"
            return
        }
        // Repeats 2 to 4 times, because the upper bound is exclusive.
        val n = random.nextInt(2, 5)
        playAnimation(currentAnim, n)
    }

    private fun applySpeed() {
        val controller = commandBuilder
        // Example: push2 gives scale(facing) × 0.25 × 12 = 3 × scale, which matches the halving of
        // the offset table.
        val v = Direction.scale(facing) * 0.5f * 0.5f
        controller.state().values()[2] = 0f
        controller.state().values()[0] = v * when (currentAnim) {
            "ski/push2" -> 12f
            "ski/walk2" -> 8f
            "ski/walk" -> 4f
            else -> 0f
        }
    }

    private fun playSound(trackIndex: Int, eventName: String) {
        // Sound events are played only from track index 5.
        if (trackIndex != 5) return
        val name = when (eventName) {
            "ski_short" -> "village/ski_short.ogg"
            "ski_long" -> "village/ski_long.ogg"
            else -> null
        }
        name?.let {
            guard.playVillageSound(it, volume = 1f)
        }
    }

    private fun playAnimation(anim: String, n: Int) {
        currentAnim = anim

        // Queues n-1 plain entries. The boolean is false only for the first call, so later entries
        // follow it. Example: n=3 gives two plain entries and the final one.
        for (i in 0 until n - 1) {
            val entry = checkNotNull(animationPlayer.play(0, anim, false, i > 0))
            entry.setListener { _, trackIndex, _, eventName -> playSound(trackIndex, eventName) }
        }

        val mainEntry = checkNotNull(animationPlayer.play(0, anim, false, true))
        mainEntry.setListener { _, trackIndex, _, eventName ->
            playSound(trackIndex, eventName)
            // Only the final entry continues the chain, when its event arrives with track index 3.
            if (trackIndex == 3) {
                pickNextAnimation()
            }
        }
    }

    fun handleEvent(event: ActionEvents.ActionEvent) {
        if (isDebug()) {
            p("===${sprite.name}.onEvent(${event.name})")
        }
        when (event.name) {
            "beware_road" -> {
                this.beware = true
                // Detaches the old listener so the interrupted chain cannot pick a new animation,
                // then plays ski/walk four times, whose final entry resumes the chain.
                val entry = this.arenaActor.entries[0]
                entry?.removeListener()

                this.playAnimation("ski/walk", 4)
                return
            }

            "disappear" -> {
                // Throws if the event has no target. Only a tractor disappearing clears beware.
                val targetName = checkNotNull(event.target).sprite.name
                if (targetName == "tractor") {
                    this.beware = false
                }
            }
        }
    }

    fun setMode(m: String?) {
        this.mode = m
    }

    private fun placeAt(direction: Int, location: Station.Place) {
        arenaActor.direction = direction
        val p = activateActor().projectionScale.locate(location)
        arenaActor.levelId = location
        arenaActor.worldZ = p.z
        // Starts on the side opposite the travel direction, and MoveSki crosses toward the
        // direction's side.
        sprite.worldX = arenaActor.computeWorldX(Direction.opposite(direction))
        addCommand(MoveSki(arenaActor.computeWorldX(direction)))
        // Speed depends on currentAnim at this moment, so the animation picked before placement
        // sets the initial speed.
        applySpeed()
    }
}
