/*
 * Runs the swimming activity. onStart stores the current run profile, creates and attaches the
 * splash and splashLoop actors, loads the splash sound and picks one of three ways to reach the
 * water, each ending with JumpAction. The first way, used when the actor is already near point 1,
 * places him straight at point 18. The second, taken 70% of the time otherwise, runs him out of
 * the house and dashes him with the swim run profile. The third walks him over and has him test
 * the water. Each later chooseNextAnimation call queues one roam sequence of surfacing, idling,
 * swimming and diving while repeatsLeft is above zero, then queues the exit sequence that brings
 * him ashore and home. The inner actions share the splash actors, swimTargetX, swimDistance and
 * translator, so they depend on onStart having run first.
 */
package grandpa

import action.Action
import action.WaitAction

import audio.Sound

import character.CharacterScript

import geom.Vector2
import geom.Vector3

import kotlin.random.Random

import motion.RunProfile

import move.MoveToPointAction
import move.SetGaitAction
import move.StopAction
import move.TimedAction
import move.WalkToPointAction

import rs.lib.mp.spine.SpineTrackEntry

import script.CompleteAction

import spine.actor.SpineActor
import spine.SpineAnimationParams

class GrandpaSwimming(
) : GrandpaActor2("grandpa_swimming") {

    /**
     * Set in onStart; the lateinit fields here are read by the inner actions and by onDispose, so
     * they must not run before onStart.
     */
    private lateinit var splashSound: Sound
    private lateinit var defaultRunProfile: RunProfile
    private var swimTargetX = 0f
    /**
     * Signed gap from the actor to swimTargetX, set in SwimAction.enter; its sign alone sets the
     * swim direction in tick.
     */
    private var swimDistance = 0f
    lateinit var splash: SpineActor
    lateinit var splashLoop: SpineActor

    /**
     * The upper bound is exclusive, so there are 2 to 4 roam sequences before the exit.
     */
    private var repeatsLeft = Random.nextInt(2, 5)

    override fun getMovementSpeed(): Float {
        return baseMovementSpeed()
    }

    override fun canStart(): Boolean {
        if (weather().isWinter()) return false
        return weather().isHot()
    }

    override fun chooseNextAnimation() {
        if (repeatsLeft == 0) {
            queueExitSequence()
            return
        }
        queueRoamSequence()
        repeatsLeft--
    }

    /**
     * Each sequence surfaces at facing 2, swims to 550 steps past landmark 40, dives, then
     * surfaces at facing 1 and swims to 120 steps past it. Waits last 3000–4999 and idles
     * 1000–4999 in the units WaitAction and TimedAction take.
     */
    private fun queueRoamSequence() {
        enqueue(WaitAction(random().nextLong(3000L, 5000L)))
        enqueue(SurfaceAction(2))
        enqueue(IdleSwimAction(random().nextLong(1000L, 5000L)))
        enqueue(SwimAction(550))
        enqueue(DiveAction())
        enqueue(WaitAction(random().nextLong(3000L, 5000L)))
        enqueue(SurfaceAction(1))
        enqueue(IdleSwimAction(random().nextLong(1000L, 5000L)))
        enqueue(SwimAction(120))
        enqueue(DiveAction())
    }

    private fun queueExitSequence() {
        enqueue(WaitAction(500L))
        enqueue(SurfaceAction(1))
        enqueue(ComeAshoreAction())
        // The swim pose is cleared before he walks back to point 2 and enters home in quick mode;
        // CompleteAction ends the activity.
        enqueueCall { grandpa().resetPose() }
        enqueue(WalkToPointAction(2))
        enqueue(StopAction())
        val goHome = GrandpaHome.EnterAction(grandpa())
        goHome.setQuick(true)
        enqueue(goHome)
        enqueue(CompleteAction())
    }

    override fun onDispose() {
        grandpa().setRunProfile(defaultRunProfile)
    }

    override fun onStart() {
        // This is saved so that onDispose, and the dash branch below, can restore the run profile
        // after the swim profile is used.
        defaultRunProfile = grandpa().runProfile()
        translator.setMode(SpineActor.InertiaMode.INERTIA)
        val splash = grandpa().createSplash()
        splash.attach()
        splash.also {
            this.splash = it
        }
        val splashLoop = grandpa().createSplashLoop()
        splashLoop.attach()
        splashLoop.also {
            this.splashLoop = it
        }
        // The display actor is parked just in front of landmark 2 and hidden; HomeRunOutAction
        // later moves it and shows it when the actor runs out of the house.
        val pos = landmarks().get(2).position()
        displayActor().worldX = pos.data[0]
        displayActor().worldZ = pos.data[1] + 2
        displayActor().setVisible(false)
        splashSound = context().sounds().load("village/village_splash.ogg")
        grandpa().setOutfit(grandpa().swimwear())
        // The actor is already at the water, so he is placed at point 18 with no queued approach,
        // and only the jump follows.
        if (isNearPoint(1)) {
            placeAtPoint(18, 0f, 40f)
            setFacing(2)
        } else if (Random.nextFloat() < 0.7f) {
            enqueue(StopAction())
            enqueue(CharacterScript.HideAction())
            enqueue(HomeRunOutAction())
            enqueue(SetGaitAction("run"))
            // The swim run profile applies only for the dash to point 18 and is swapped back right
            // after it.
            enqueueCall { grandpa().setRunProfile(grandpa().swimRunProfile()) }
            enqueue(MoveToPointAction(18, Vector2(-50f, 40f)))
            enqueueCall { grandpa().setRunProfile(defaultRunProfile) }
            enqueue(SetGaitAction("walk"))
        } else {
            resetPosition()
            if (location().isAtHome() && !grandpaState().isOutside()) {
                enqueue(GrandpaActor2.LeaveHomeAction())
            }
            enqueue(SetGaitAction("walk"))
            enqueue(WalkToPointAction(18, Vector2(50f, 40f)))
            enqueue(TryWaterAction())
        }
        enqueue(JumpAction())
    }

    /**
     * Float, swim and home_out clips cut in with no blend; swim_start blends over 0.2, run over
     * 0.3, and swim to idle over 0.5. Everything else uses the base timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "swimming/float") return 0f

        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f

        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f

        if (next.contains("home_out")) return 0f

        return super.getTransitionTime(cur, next)
    }

    inner class HomeRunOutAction() : Action() {
        override val name = "homeRunOut"

        override fun enter() {
            setFacing(2)
            val pos = landmarks().get(2).position()
            actor().worldX = pos.data[0]
            actor().worldY = 0f
            actor().worldZ = pos.data[1]
            // A fixed pseudo depth is used while he comes out of the house; finish resets it to
            // NaN.
            actor().pseudoZ = 1219f
            actor().setVisible(true)
            player().playAnimation(0, "home_out/home_out_run", false, false)
            // The door opens in step with the run-out and then loops idle on the home track.
            house().doorSpine().startAnimation("open_home_out_run", homeTrack())
            house().doorSpine().queueAnimation("idle", homeTrack(), true)
        }

        override fun tick(dt: Float) {
            val running = animationState().trackEntries()[0]
            // The action finishes when track 0 is empty or its entry is complete.
            if (running?.isComplete != false) {
                finish()
            }
        }

        override fun finish() {
            super.finish()
            actor().pseudoZ = Float.NaN
        }
    }

    inner class IdleSwimAction(duration: Long) : TimedAction(duration) {
        override val name = "idleSwim"

        override fun enter() {
            player().playAnimation(0, "swimming/idle", true, false)
        }
    }

    inner class SwimAction(private val swimStep: Int) : Action() {
        override val name = "swim"

        override fun enter() {
            val lead = landmarks().get(40).position()
            // Landmark 40 anchors both swims. For example, a step of 550 puts the target about
            // 859.4 units to the right of it, and a step of 120 about 187.5.
            swimTargetX = lead.data[0] + swimStep * 1.5624999f
            swimDistance = swimTargetX - actor().worldX

            player().playAnimation(0, "swimming/swim_start", true, false)
            player().appendAnimation(0, "swimming/swim", true, true)
            splashLoop.spine().setAnimation(0, "animation", true, false)
            splashLoop.setAlpha(0.5f)
            splashLoop.spine().setVisible(true)
        }

        override fun tick(dt: Float) {
            // He moves at 125 units per second times the animation time scale, toward the target.
            actor().worldX += Math.signum(swimDistance) * dt * 80f * 1.5624999f * animationState().timeScale()
            // The splash loop trails about 54.7 units behind him, on the side he came from.
            splashLoop.worldX = actor().worldX - Math.signum(swimDistance) * 35f * 1.5624999f
            splashLoop.worldZ = actor().worldZ
            // He stops once he reaches or passes the target in the current direction, and the
            // trailing splash is hidden.
            if (swimDistance > 0 && actor().worldX >= swimTargetX) {
                finish()
                splashLoop.setAlpha(0f)
            } else if (swimDistance < 0 && actor().worldX <= swimTargetX) {
                finish()
                splashLoop.setAlpha(0f)
            }
        }
    }

    inner class ComeAshoreAction() : Action() {
        override val name = "comeAshore"

        override fun enter() {
            // The x and z velocity components are zeroed so that inertia does not carry him while
            // climbing out.
            val splashJoint = translator.velocity()
            val offset = Vector2(0f)
            splashJoint.components()[0] = offset.data[0]
            splashJoint.components()[2] = offset.data[1]
            player().playAnimation(0, "swimming/get_out_of_water", false, false)
            player().appendAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun tick(dt: Float) {
            // He drifts left at about 51.6 units per second, but only while the climb-out clip is
            // current, not during the shake.
            if (spineObject().state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                actor().worldX -= dt * 33f * 1.5624999f
            }
            // Unlike the other actions, an empty track does not finish this one; only a completed
            // entry does.
            if (animationState().trackEntries()[0]?.isComplete == true) {
                finish()
            }
        }
    }

    inner class TryWaterAction() : Action() {
        override val name = "try_water"

        override fun enter() {
            if (random().nextBoolean()) {
                player().playAnimation(0, "swimming/testing_water", false, false)
            } else {
                player().playAnimation(0, "swimming/testing_water2", false, false)
            }
        }

        override fun tick(dt: Float) {
            val running = animationState().trackEntries()[0]
            // The splash loop stays hidden every tick while he tests the water.
            splashLoop.setAlpha(0f)
            if (running?.isComplete != false) {
                finish()
            }
        }
    }

    inner class JumpAction() : Action() {
        override val name = "jump"
        private lateinit var track: SpineTrackEntry
        private var splashed = false
        private var splashFrame = 0

        private fun wasRunning(): Boolean {
            // This reads the clip left on track 0 by the previous action, so in the dash branch
            // the run gait makes it true.
            return animationState().animationNames()[0].contains("run")
        }

        override fun enter() {
            // The jump after a run splashes after frame 40 and starts with a forward velocity of
            // 1.5; the standing jump splashes after frame 70. checkNotNull throws
            // IllegalStateException if no track entry comes back.
            track = checkNotNull(if (wasRunning()) {
                splashFrame = 40
                translator.setVelocity(Vector3(1.5f, 0f, 0f))
                player().playWithParams(0, SpineAnimationParams("swimming/jump_after_run", false, mixDuration = 0f))
            } else {
                splashFrame = 70
                player().playAnimation(0, "swimming/jump_water", false, false)
            })
        }

        override fun tick(dt: Float) {
            val frame = track.getCurrentFrame()

            // The leftover jump velocity fades toward zero each tick.
            translator.approach(Vector2(0f), 2f, dt)
            // The splashed flag makes the splash and its sound fire once, on the first frame past
            // the threshold, 250 units ahead of him.
            if (!splashed && frame > splashFrame) {
                splashed = true
                splash.worldX = actor().worldX + 250
                splash.worldY = 10f
                splash.worldZ = actor().worldZ
                splash.setVisible(true)
                splash.spine().setAnimation(0, "animation", false, false)
                soundPlayer().playSound(splashSound)
            }

            if (track.isComplete) {
                // He is moved about 234.4 units forward before the next action starts.
                actor().worldX += 234.37498f
                finish()
            }
        }
    }

    inner class DiveAction() : Action() {
        override val name = "dive"

        override fun enter() {
            player().playAnimation(0, "swimming/dive", false, false)
            splash.worldX = actor().worldX
            splash.worldY = 10f
            splash.worldZ = actor().worldZ - 1f
            // Track 0 is cleared so that the splash clip queued here starts fresh after a 0.6
            // delay instead of queueing behind an older one.
            splash.spine().state.clearTrack(0)
            splash.spine().state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun tick(dt: Float) {
            splashLoop.setAlpha(0f)

            val running = animationState().trackEntries()[0]
            if (running?.isComplete != false) {
                finish()
            }
        }
    }

    inner class SurfaceAction(private val floatLevel: Int) : Action() {
        override val name = "surface"

        override fun enter() {
            // floatLevel is passed as the facing, so 2 and 1 turn him opposite ways for the two
            // swims in a roam sequence.
            setFacing(floatLevel)
            player().playAnimation(0, "swimming/float", false, false)

            splash.worldX = actor().worldX
            splash.worldY = 10f
            splash.worldZ = actor().worldZ - 1f
            // The splash plays at once at his spot, set slightly back in z.
            splash.spine().state.setAnimation(0, "animation2", false)
        }

        override fun tick(dt: Float) {
            // The splash loop from the previous swim stays hidden while he floats.
            splashLoop.setAlpha(0f)

            val running = animationState().trackEntries()[0]
            if (running?.isComplete != false) {
                finish()
            }
        }
    }

    companion object
}
