/*
 * Scripts grandpa leaving home, walking to a bench, sitting down and cycling idle animations there
 * while feeding a chicken flock, then getting up and going home. onStart queues the approach, the
 * sit and a first feeding animation. Each call to onThinkIdle then either queues one more weighted
 * idle animation or, once finished is set or more than 120 seconds have elapsed, queues the walk
 * home. The inner tasks each play one animation on track 0 and advance it every tick. The feeding
 * task shares the feedReady flag with the outer class so the landscape is triggered once per
 * feeding run.
 */
package grandpa

import actions.ActorSignal
import app.actions.FinishAction
import chance.WeightedChoice
import geom.Point2
import movement.ApproachTask
import movement.ArriveTask
import movement.WalkToPointTask
import spine.AnimationRequest
import tasks.ScriptTask

class GrandpaBenchChicken : GrandpaActor2("grandpa_bench_chicken_feed"), ActorSignal.Listener<ActorSignal.Event> {
    private var finished = false
    /**
     * Guards the single triggerAt(34) call inside a feeding animation; AnimAction.doStart sets it
     * back to true for each new run.
     */
    private var feedReady = true
    /**
     * SitAction plays the first entry.
     */
    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )
    /**
     * The feeding idle has weight 2 against 1 for each other idle, so it carries half of the total
     * weight of 4.
     */
    private val idleAnimPicker = WeightedChoice(
        arrayOf(
            1.0f to "bench/bench_idle_1",
            1.0f to "bench/bench_idle_2",
            2.0f to "bench/bench_idle_feed_chicken"
        )
    )

    override fun onThinkIdle() {
        // Once this holds, the get-up and walk home are queued instead of another idle, ending the
        // bench loop.
        if (finished || elapsedSeconds > 120f) {
            addTaskActor(GetUpAction())
            addTaskActor(WalkToPointTask(2))
            addTaskActor(ArriveTask())
            addTaskActor(createEnterHomeTask())
            addTaskActor(FinishAction())
        } else {
            addTaskActor(AnimAction(idleAnimPicker.pick()))
        }
    }

    override fun onEvent(event: ActorSignal.Event) {
    }

    override fun onFinish() {
        super.onFinish()
        animationController.removeListener(this)
    }

    override fun onStart() {
        commandBuilder.setActive(false)
        getInvolvedActors().add(activateActor().chickenFlock)
        leaveHome()
        if (getGrandpaSprite().needsStretch() && !getArena().isBusy()) {
            addTaskActor(StretchAction())
        }
        // The x coordinate is the place projected onto the target; the height is fixed at 65.
        val rightFor = Point2(activateActor().target.projectX(getPlace()), 65f)
        val flyAction = ApproachTask(34)
        flyAction.setTargetPosition(rightFor)
        addTaskActor(flyAction)
        addTaskActor(SitAction())
        addTaskActor(AnimAction("bench/bench_idle_feed_chicken"))
        super.onStart()
    }

    /**
     * Turning out of the sit animation uses rotation/0 going forward and no turn animation going
     * backward.
     */
    override fun getTurnAnimation(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (forward) "rotation/0" else null
        }
        return super.getTurnAnimation(walkAnim, forward)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Replaying the sit animation over itself blends in 0.1 seconds.
        if (cur == next && next == "bench/bench_sit") return 0.1f
        return super.getTransitionDuration(cur, next)
    }

    inner class AnimAction(private val animName: String) : ScriptTask() {
        override fun doStart() {
            // Re-arms the feeding trigger so every feeding run can feed the chickens once.
            feedReady = true
            animationPlayer.playAnimation(0, animName, false)
        }

        override fun doTick(dt: Float) {
            val track = arenaActor.getTracks()[0]
            // The chickens are fed once, halfway through the feeding animation.
            if (animName == "bench/bench_idle_feed_chicken" && feedReady && track != null) {
                // Fraction of the animation played, e.g. trackTime 1.2 of a 2.0 duration gives
                // 0.6, which passes the 0.5 check.
                val progress = track.trackTime / track.trackDuration
                if (progress > 0.5f) {
                    activateActor().landscapeView.triggerAt(34)
                    feedReady = false
                }
            }
            // The track is advanced after the progress check, so the trigger reads the time from
            // before this tick's step.
            advanceTrack(0, dt)
            tickBody(dt)
        }

        override fun getTaskName(): String = "action($animName)"
    }

    inner class SitAction : ScriptTask() {
        override fun doStart() {
            animationPlayer.playAnimation(0, benchAnims[0], false)
        }

        override fun doTick(dt: Float) {
            advanceTrack(0, dt)
            tickBody(dt)
        }

        override fun getTaskName(): String = "sit"
    }

    inner class GetUpAction : ScriptTask() {
        override fun doStart() {
            // Getting up reuses the sit animation through an AnimationRequest instead of a plain
            // playAnimation call.
            animationPlayer.applyAnimation(
                0,
                AnimationRequest("bench/bench_sit", false, false, true)
            )
        }

        override fun doTick(dt: Float) {
            advanceTrack(0, dt)
            tickBody(dt)
        }

        override fun getTaskName(): String = "getup"
    }

    companion object
}
