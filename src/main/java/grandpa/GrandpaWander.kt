/*
 * Makes grandpa wander between one of two randomly chosen point routes, playing a few mini-scene
 * animations after each walk, and sends him home once more than 90 seconds have elapsed. On start
 * he is either placed at a random route point or leaves home. On every tick, onTick reads the
 * sprite's heat into heatSpeed, which getAnimationSpeed applies to each mini-scene animation, so
 * he moves more slowly when hot.
 */
package grandpa

import actions.ActorSignal
import app.actions.FinishAction
import chance.IndexShuffler
import movement.ArriveTask
import movement.WalkToPointTask
import tasks.PlayAnimTask

class GrandpaWander : GrandpaActor2("grandpa_wander"), ActorSignal.Listener<ActorSignal.Event> {
    /**
     * Set in onStart and required by onThinkIdle, which reads it after start.
     */
    private lateinit var points: Array<Int>
    private val picker = IndexShuffler(2)

    /**
     * Recomputed on every tick from the sprite's heat.
     */
    private var heatSpeed = 1.0f

    private val miniSceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    override fun onThinkIdle() {
        if (elapsedSeconds > 90f) {
            addTaskActor(WalkToPointTask(2))
            addTaskActor(ArriveTask())
            addTaskActor(createEnterHomeTask())
            addTaskActor(FinishAction())
            return
        }
        // Walks the chosen route, then queues the scenes below.
        addTaskActor(WalkToPointTask(points))
        // A sweat scene can be added before and again after the mini scenes, each time only while
        // hot and when the random float exceeds 0.7.
        if (getGrandpaSprite().isHot() && timeline.nextFloat() > 0.7f) {
            addTaskActor(PlayAnimTask("mini_scene/sweat"))
        }
        // Picks how many mini-scene animations follow this walk.
        val count = timeline.nextInt(2, 5)
        for (i in 0 until count) {
            val anim = miniSceneAnims[picker.next(7)]
            addTaskActor(PlayAnimTask(anim))
        }
        if (getGrandpaSprite().isHot() && timeline.nextFloat() > 0.7f) {
            addTaskActor(PlayAnimTask("mini_scene/sweat"))
        }
    }

    override fun onEvent(event: ActorSignal.Event) {
    }

    override fun getAnimationSpeed(track: Int, animName: String): Float {
        if (animName in miniSceneAnims) {
            return heatSpeed
        }
        return super.getAnimationSpeed(track, animName)
    }

    override fun onInitialize() {
        super.onInitialize()
    }

    override fun onFinish() {
        super.onFinish()
        animationController.removeListener(this)
    }

    override fun onStart() {
        arenaActor.setPace(0.65f)
        // Picks one of the two routes at random; the route is kept for the rest of the script.
        points = if (timeline.nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        // With flag 1 he starts at a random route point instead of leaving home and stretching.
        val z = hasFlag(1)
        if (z) {
            placeAtPoint(points.random())
        } else {
            leaveHome()
            if (getGrandpaSprite().needsStretch() && !getArena().isBusy()) {
                addTaskActor(StretchAction())
            }
        }
        super.onStart()
    }

    override fun onTick(time: Long) {
        // Heat 0 gives speed 0.7, heat 1 gives about 0.5 and heat 2 about 0.3.
        heatSpeed = -0.19999999f * getGrandpaSprite().getHeat() + 0.7f
        super.onTick(time)
    }

    override fun getTurnAnimation(walkAnim: String, forward: Boolean): String? {
        // A forward turn out of any mini scene uses rotation/0; every other case falls through to
        // the base class.
        if (walkAnim in miniSceneAnims) {
            if (forward) {
                return "rotation/0"
            }
        }
        return super.getTurnAnimation(walkAnim, forward)
    }

    companion object
}
