/*
 * Runs a repeated stick-throwing round between two script actors, who take turns on a shared
 * counter. addPartnerSteps acts only while counter is even and addGrandpaSteps only while it is
 * odd, and each bumps counter by one, so every call hands the next turn to the other side.
 * updateState rolls the variant (state) and the per-round flags that both step builders read. The
 * inner animation tasks switch grandpa.fishingAction on or off by frame while the queued
 * animations play. When halfCounter is 0 after advancing, each side calls its finishing method
 * instead of queueing a round.
 */
package app.pets.scenes

import app.dog.DogActor
import app.dog.ScriptBase
import geom.Angles
import grandpa.GrandpaActor
import grandpa.GrandpaActor2
import math.Vector2
import random.Rand
import rs.core.severe
import app.actions.ScriptArenaActor
import steps.StickVisibilityTask
import tasks.AnimationTask
import tasks.ClearTask

class DogStickPlayScene(
    grandpa: GrandpaActor,
    dog: DogActor,
) : StickSceneBase(
    stickBase = "play_dog_stick",
    grandpa = grandpa,
    dog = dog,
) {

    /**
     * Holds the previous round's forcedRelease, copied in by updateState before it rerolls; while
     * it is true both builders skip their pickup or waiting step.
     */
    private var stickLost = false
    private var forcedRelease = false
    private var runFailed = false
    private var petPlay = false
    /**
     * Only rewritten inside updateState's 25% branch, so in other rounds it keeps its value from
     * an earlier round.
     */
    private var doubleTake = false
    private var state = StickState.IDLE

    init {
        // Passes the companion's startY of 120 to the base class.
        setStartY(startY)
    }

    /**
     * A forced release replaces the drop-and-pet sequence and returns early; otherwise
     * DropStickAnim always runs, followed by the pet animation when petPlay is set.
     */
    private fun addGrandpaStickSteps(p: ScriptArenaActor) {
        if (forcedRelease) {
            p.addTask(ClearTask())
            p.playAnimation("grandpa/stick_play/forced_stick_release")
            return
        }

        p.addTask(DropStickAnim())

        if (petPlay) {
            p.addTask(ClearTask())
            // The two callbacks bracket pet_1, so the dog sits one unit behind sceneZ only while
            // that animation is queued between them.
            p.queueCallback { lowerDogBehind() }
            p.playAnimation("human/pet/pet_1")
            p.queueCallback { restoreDogZ() }
        }
    }

    private fun lowerDogBehind() {
        dog.setWorldZ(sceneZ - 1.0f)
    }

    private fun restoreDogZ() {
        dog.setWorldZ(sceneZ)
    }

    private fun addDogStickSteps(p: ScriptArenaActor) {
        if (forcedRelease) {
            p.addTask(ClearTask())
            // The dog is attached to grandpa at offset -106 before the release animation and
            // detached afterwards only if still attached, so no detach is attempted once it is
            // already gone.
            p.queueCallback { moveDogStick() }
            p.playAnimationAsync("dog/stick_play/forced_stick_release")
            p.queueCallback { pickUpStickIfOnGround() }
            return
        }

        if (petPlay) {
            p.addTask(ClearTask())
            p.playAnimationAsync("dog/stick_play/pet_1")
        }
    }

    private fun moveDogStick() {
        grandpa.attachToContainer(dog, -106f)
    }

    private fun pickUpStickIfOnGround() {
        if (grandpa.hasAttachedActor(dog)) {
            grandpa.detachActor(dog)
        }
    }

    /**
     * Shifts the scene origin by stickOffset: the 55 on x is multiplied by
     * Angles.scaleFor(direction), while the 2 is added to z unscaled.
     */
    private fun stickSpawnPosition(): Vector2 {
        val offset = stickOffset
        val x = sceneX + Angles.scaleFor(direction) * offset.values[0]
        val z = sceneZ + offset.values[1]
        return Vector2(x, z)
    }

    fun showStick() {
        // Clears the fishing action's tracks first, then places it at stickSpawnPosition and makes
        // it visible.
        val fishingAction = grandpa.fishingAction
        fishingAction.clearTracks()
        fishingAction.setWorldPositionXZ(stickSpawnPosition())
        fishingAction.setVisible(true)
    }

    /**
     * Acts only on odd counter values. After advancing, halfCounter 0 ends the script; otherwise
     * it queues the dog/stick_play sequence chosen by state. IDLE queues nothing for the round but
     * still reaches the end check.
     */
    override fun addGrandpaSteps(s: ScriptArenaActor) {
        require(s is GrandpaActor2)

        if (counter % 2 == 0) {
            return
        }

        advanceCounter(counter + 1)
        if (halfCounter == 0) {
            finishScript(s)
            return
        }

        when (state) {
            StickState.THROW_BRING_BACK -> {
                s.addTask(StickVisibilityTask(false))
                s.addTask(ClearTask())
                // Skipped when stickLost was set from the previous round's forced release.
                if (!stickLost) {
                    s.addTask(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.playAnimation("dog/stick_play/throw_stick")
                // One Rand.shared.nextBoolean() draw chooses between idle and idle2.
                s.addTask(AnimationTask(if (Rand.shared.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                addDogStickSteps(s)
            }

            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addTask(ClearTask())
                if (!stickLost) {
                    s.addTask(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.playAnimationAsync("dog/stick_play/throw_stick_fake")
                s.addTask(AnimationTask("dog/stick_play/laugh"))
                s.addTask(StickVisibilityTask(false))
                s.addTask(ClearTask())
                s.playAnimation("dog/stick_play/throw_stick")
                s.playAnimation("dog/stick_play/happy")
                addDogStickSteps(s)
            }

            StickState.IDLE -> Unit
        }

        // When isStepReady holds, the reaction steps come first, and only when doubleTake is set,
        // then the end steps.
        if (isStepReady()) {
            if (doubleTake) {
                addReactionSteps(s)
            }
            addEndSteps(s)
        }
    }

    /**
     * Mirrors addGrandpaSteps for even counter values and queues the grandpa/stick_play sequence.
     * require throws IllegalArgumentException carrying the severe() message when s is not a
     * ScriptBase.
     */
    override fun addPartnerSteps(s: ScriptArenaActor) {
        require(s is ScriptBase) { severe("not ScriptDog, s=$s") }

        if (counter % 2 != 0) {
            return
        }

        advanceCounter(counter + 1)
        if (halfCounter == 0) {
            finishGrandpaScript(s)
            return
        }

        when (state) {
            StickState.THROW_BRING_BACK -> {
                s.addTask(ClearTask())
                s.playAnimationAsync("grandpa/stick_play/pickup_stick")
                if (!stickLost) {
                    s.playAnimationAsync("grandpa/stick_play/waiting_2")
                }
                // runFailed swaps the run-and-return pair for the single failed run.
                if (runFailed) {
                    s.playAnimationAsync("grandpa/stick_play/run_for_stick_fail")
                } else {
                    s.playAnimationAsync("grandpa/stick_play/run_for_stick")
                    s.playAnimationAsync("grandpa/stick_play/run_back_with_stick")
                }
                addGrandpaStickSteps(s)
            }

            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addTask(ClearTask())
                s.playAnimation("grandpa/stick_play/default_to_waiting")
                if (!stickLost) {
                    s.playAnimationAsync("grandpa/stick_play/waiting_2")
                }
                s.playAnimation("grandpa/stick_play/run_for_nothing")
                s.playAnimation("grandpa/stick_play/angry_for_nothing")
                s.addTask(ClearTask())
                s.playAnimation("grandpa/stick_play/jump_bite_stick")
                s.playAnimation("grandpa/stick_play/jump_bite_stick_back_fast")
                addGrandpaStickSteps(s)
            }

            StickState.IDLE -> Unit
        }

        if (isStepReady()) {
            if (doubleTake) {
                addReturnSteps(s)
            }
            addEndSteps(s)
        }
    }

    // Picks the variant and random outcomes of the next round.
    override fun updateState() {
        // Skipped on the first call while state is still IDLE, so stickLost starts out false.
        if (state != StickState.IDLE) {
            stickLost = forcedRelease
        }

        val rand = Rand.shared
        // A draw below 0.7 picks the plain throw; any other draw picks the fake throw.
        state = if (rand.nextFloat() < 0.7f) {
            StickState.THROW_BRING_BACK
        } else {
            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }

        forcedRelease = rand.nextFloat() < 0.3f
        // petPlay never accompanies forcedRelease. The later 25% branch can also force it on and
        // set running. With halfCounter above 3, that branch may start a double take, which resets
        // the countdown via initialCountdown().
        petPlay = !forcedRelease && rand.nextFloat() < 0.3f
        runFailed = rand.nextFloat() < 0.3f

        if (!forcedRelease && rand.nextFloat() < 0.25f) {
            petPlay = true
            running = true
            doubleTake = halfCounter > 3 && rand.nextFloat() < 0.5f
            if (doubleTake) {
                setCountdown(initialCountdown())
            }
        }
    }

    /**
     * Shows the stick once the drop animation passes frame 20 at 30 frames per second. For
     * example, trackTime 0.70 s gives frame 21 (visible), and 0.69 s gives 20 (hidden). A missing
     * track 0 throws IllegalStateException.
     */
    inner class DropStickAnim : AnimationTask("grandpa/stick_play/drop_stick") {
        init {
            onUpdate { updateStickVisibility() }
        }

        private fun updateStickVisibility() {
            val track = script.spineObject.tracks[0]
                ?: error("Required value was null.")
            val frame = (track.trackTime * 30f).toInt()
            grandpa.fishingAction.setVisible(frame > 20)
        }
    }

    /**
     * Inverse of DropStickAnim: the stick stays visible only below frame 20. For example,
     * trackTime 0.65 s is frame 19 (visible), and 0.67 s is frame 20 (hidden).
     */
    private inner class PickupStickAnim(animName: String) : AnimationTask(animName) {
        init {
            onUpdate { updateStickVisibilityReverse() }
        }

        private fun updateStickVisibilityReverse() {
            val track = script.spineObject.tracks[0]
                ?: error("Required value was null.")
            val frame = (track.trackTime * 30f).toInt()
            grandpa.fishingAction.setVisible(frame < 20)
        }
    }

    enum class StickState {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK,
    }

    companion object {
        /**
         * Handed to setStartY in init.
         */
        val startY = 120f
        private const val depthZ = 517f
        private val stickOffset = Vector2(55f, 2f)
    }
}
