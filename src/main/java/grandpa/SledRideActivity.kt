/*
 * Runs a winter-only sled ride with grandpa moving along the level and grandma carried on the
 * sled. onEnter picks a mode: a cheering ride, pushing, or a plain ride with a random speed. It
 * then queues playRide, which gives grandma a script that does not finish by itself and starts the
 * chosen animation. onAdvance moves grandpa every step, slows him while falling, keeps grandma on
 * his position and finishes once the actor reports the ride done. onFinish restores his bounds and
 * ends grandma's script unless its cancellation already ended the ride.
 */
package grandpa

import village.grandma.GrandmaBase
import map.VillageLevel
import app.Directions
import base.Range as FloatInterval
import app.math.TimeScale
import app.tasks.PlayAnimationTask
import tasks.RunTask
import kotlin.random.Random

class SledRideActivity(
    private var levelId: VillageLevel.Id,
    private val startDirection: Int
) : GrandpaActor2("ScriptGrandpaGrandmaSledRide") {
    /**
     * A ride on the road in a random direction; [setLocationId] picks another level.
     */
    constructor() : this(VillageLevel.Id.ROAD, 0)

    /**
     * Rides on the level [id]; the road for a level the sled has no ride on.
     */
    fun setLocationId(id: app.actions.ArenaLocations.Id) {
        // Matches on the level's location id and falls back to the road when nothing matches.
        levelId = VillageLevel.Id.entries.firstOrNull { it.levelId == id } ?: VillageLevel.Id.ROAD
    }

    /**
     * Distance per unit of delta time that onAdvance applies along the facing direction.
     */
    private var currentSpeed = 0f
    private var targetSpeed = 0f
    private var isPushing = false
    private var isFalling = false
    /**
     * Set only by markFinished, once grandma's script was cancelled, so onFinish does not end her
     * script a second time.
     */
    private var finished = false
    /**
     * Playback speed for every animation; only push mode sets it above 1.
     */
    private var soundScale = 1f
    private var isCheering = false
    private var currentAnimation = "sled_ride/cheer"

    private fun playAnimation(name: String) {
        grandmaActor.setAnimation(name)
        val task = PlayAnimationTask(name).apply { setSpeed(soundScale) }
        addScript(task)
    }

    private fun playFall() {
        // While this is set, onAdvance slows the sled down to zero.
        isFalling = true
        playAnimation("sled_ride/fall")
        // Each fall is followed by a push.
        queueCallback { playPush() }
    }

    private fun playPush() {
        // Grandpa jumps 70 world-scaled units in his facing direction; for example, scale 0.5 and
        // sign -1 lower x by 35.
        grandpaActor.setWorldX(grandpaActor.getWorldX() + grandpaActor.getDirectionSign() * grandpaActor.getWorldScale() * 70f)
        isPushing = true
        // The push restarts at pushBoost, whatever speed was left.
        currentSpeed = pushBoost
        playAnimation("sled_ride/push")
    }

    inner class GrandmaSledScript : GrandmaBase("sledRide-grandma") {
        init {
            // She sits on the sled until the ride finishes her script.
            autoFinish = false
        }

        override fun onFinish() {
            // Only a cancelled grandma script ends the ride from her side; a normal ride end
            // finishes her script in onFinish.
            if (isCancelled) {
                markFinished()
            }
        }
    }

    private fun playRide() {
        grandmaActor.clearActions()
        grandmaActor.resetPose()
        grandmaActor.runScript(GrandmaSledScript())
        grandmaActor.setDirection(grandpaActor.getDirection())
        currentSpeed = targetSpeed
        if (isCheering) {
            val animDuration = grandpaActor.getSpine().getState().getAnimationDuration("sled_ride/cheer")
            // Distance is the animation duration times the speed times 1000; for example, 2 × 0.8
            // × 1000 gives 1600.
            val distance = animDuration * targetSpeed * 1000f
            grandpaActor.advanceBy(distance)

            // Moves back against the facing direction by a random share of 200 plus the distance.
            grandpaActor.setWorldX(grandpaActor.getWorldX() - (200f + distance)*Random.nextFloat() * grandpaActor.getDirectionSign())
            // Outside start mode 1, the distance is taken off once more against the facing
            // direction.
            if (!isStartMode(1)) {
                grandpaActor.setWorldX(grandpaActor.getWorldX() - distance * grandpaActor.getDirectionSign())
            }
            playAnimation("sled_ride/cheer")
            // A cheering ride goes on with a queued fall, which then leads to a push.
            scheduleRide()
        } else {
            val animDuration = grandpaActor.getSpine().getState().getAnimationDuration(currentAnimation)
            val distance = animDuration * targetSpeed * 1000f
            grandpaActor.advanceBy(distance)
            if (!isStartMode(1)) {
                grandpaActor.setWorldX(grandpaActor.getWorldX() - distance * grandpaActor.getDirectionSign())
            }
            playAnimation(currentAnimation)
        }
        resetRide()
    }

    private fun markFinished() {
        finished = true
        interrupt()
    }

    companion object {

        private val randomSpeedRange = FloatInterval(0.5f, 1.5f)
        /**
         * Starting speed of every push; push mode also scales it by soundScale.
         */
        private var pushBoost = 0.35f
    }

    fun scheduleRide() {
        queueCallback { playFall() }
    }

    override fun onTick() {
        // While pushing, the push animation is started again every tick; otherwise the current
        // animation is queued.
        if (isPushing) {
            playAnimation("sled_ride/push")
        } else {
            queueAnimation(currentAnimation)
        }
    }

    override fun onFinish() {
        // Swaps back the default bounds that onEnter replaced with the ride bounds.
        grandpaActor.bounds.set(grandpaActor.getDefaultBounds())
        grandpaActor.stopSledRide()
        if (!finished) {
            // Throws IllegalStateException if grandma has no script at this point.
            val script = checkNotNull(grandmaActor.getScript())
            script.finish()
            grandmaActor.clearActions()
        }
    }

    override fun onPauseChanged(value: Boolean) {
        if (isStarted()) {
            resetRide()
        }
    }

    override fun onEnter() {
        prepareActors()
        grandpaActor.prepareAnimation("sled_ride/push")

        grandpaActor.bounds.set(grandpaActor.getRideBounds())

        grandpaActor.setLevel(levelId)
        // 0 means a random direction.
        grandpaActor.setDirection(if (startDirection == 0) Directions.random() else startDirection)
        grandpaActor.startSledRide()

        addScript(RunTask(grandmaActor.createAnimationTask()))

        // A 0.2 chance of a cheering ride, with its speed taken from 0.5 to 1.5.
        isCheering = if (Random.nextFloat() < 0.2f) {
            currentAnimation = "sled_ride/cheer"
            targetSpeed = randomSpeedRange.nextValue()
            true
        } else {
            false
        }

        if (isCheering.not()) {
            // Pushing has a 0.3 chance among the rides that are not cheering, so 0.24 overall. The
            // remaining 0.56 is split evenly between the cheer and regular animations.
            isPushing = Random.nextFloat() < 0.3f
            if (isPushing) {
                currentAnimation = "sled_ride/push"
                soundScale = randomSpeedRange.let {
                    // soundScale is taken from 1 to 1.8, and the speed follows it; for example,
                    // 1.4 gives 0.35 × 1.4 = 0.49.
                    FloatInterval(1f, 1.8f).sample()
                }
                targetSpeed = pushBoost * soundScale
            } else {
                currentAnimation = if (Random.nextFloat() < 0.5f) "sled_ride/cheer" else "sled_ride/regular"
                targetSpeed = randomSpeedRange.sample()
            }
        }
        // Deferred through the queue, so it runs after the grandma animation task added above.
        queueCallback {
            playRide()
        }
    }

    private fun resetRide() {
    }

    override fun isReadyToRun(): Boolean {
        return getSeason() == "winter"
    }

    private val decayRate = 0.0002f

    override fun onAdvance(deltaTime: Long) {
        if (isFalling) {
            // Speed drops by 0.0002 per unit of delta, so 0.35 reaches zero after 1750 units. It
            // is then clamped to 0 and the fall ends.
            currentSpeed = (currentSpeed - decayRate * deltaTime)
            if (currentSpeed < 0f) {
                currentSpeed = 0f
                isFalling = false
            }
        }

        // For example, sign 1, speed 0.5, delta 16 and factor 1 move x by +8.
        grandpaActor.setWorldX(grandpaActor.getWorldX() + grandpaActor.getDirectionSign() * currentSpeed * deltaTime * TimeScale.factor())

        // Finish check
        if (grandpaActor.isRideFinished()) {
            finish()
        } else {
            grandmaActor.setWorldX(grandpaActor.getWorldX())
            // Grandma shares grandpa's x and sits one unit further along z.
            grandmaActor.setWorldZ(grandpaActor.getWorldZ() + 1f)
        }
    }
}
