/*
 * Runs the sunbathing activity: it may start only in warm, dry, sunny non-winter weather, dresses
 * the actor in swimwear and swaps in a lengthened, slowed set of sunbathe animations. onStart
 * picks a random facing and queues the start clip, after which chooseNextAnimation keeps queueing
 * weighted idle clips. It first checks whether the last clip left the actor on the stomach, so a
 * rotation back always comes before the end clip. The lazily built SunbatheRotationTask picks one
 * of three random target points and an offset, and getRotationTask hands it to the base class.
 */
package grandpa

import action.AnimationAction
import action.SimpleAnimationAction

import chance.Weighted
import chance.WeightedRandom

import geom.Vector2

import kotlin.random.Random

import script.ActorEventBus
import script.RotationTask

import task.Task

class GrandpaSunbathe(
) :
    GrandpaActor2("grandpa_sunbathe"), ActorEventBus.Listener<ActorEventBus.Event> {

    private var ended = false
    private val rotationSpeed = 0.75f
    private val sunbatheAnimations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    /**
     * All of these must hold: not winter, temperature at least 16, sun altitude above 15 and no
     * active rain.
     */
    override fun canStart(): Boolean {
        if (weather().isWinter()) return false
        return weather().temperature.value() >= 16 && sky().sun().horizontal.altitude > 15 && !weather().rain.isActive()
    }

    private val rotationTask by lazy {
        SunbatheRotationTask()
    }

    override fun getRotationTask(): RotationTask = rotationTask

    /**
     * The stomach and rotation clips are refused outright, so only chooseNextAnimation queues them
     * and the base class never picks them on its own.
     */
    override fun canPlay(baseAnim: String): Boolean {
        if (listOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(baseAnim)) {
            return false
        }
        return super.canPlay(baseAnim)
    }

    override fun applyIdlePose() {
        grandpa().setOutfit(grandpa().swimwear())
    }

    override fun chooseNextAnimation() {
        // This is true when track 0's current clip leaves the actor lying on the stomach; it
        // decides which pool of clips comes next and whether a rotation back is needed before
        // ending.
        var rotation = listOf("sunbathe/idle_stomach", "sunbathe/rotation").contains(animationState().animationNames()[0])
        // The actor keeps sunbathing while not ended and time is at most 120; otherwise the end
        // branch runs.
        if (!ended && !(time > 120)) {
            if (rotation) {
                // Outcome 0 (stay on the stomach) has weight 3 and outcome 1 (roll back) has
                // weight 1.
                val records = arrayOf(Pair(3f, 0), Pair(1f, 1))
                val pair = WeightedRandom(records)
                if (pair.next() == 0) {
                    enqueue(SimpleAnimationAction("sunbathe/idle_stomach"))
                } else {
                    enqueue(SimpleAnimationAction("sunbathe/rotation2"))
                }
            } else {
                // Weights are 2, 2 and 1, so the rotation onto the stomach is the least likely
                // pick.
                val pair = Weighted.pick(2f to "sunbathe/idle", 2f to "sunbathe/idle2", 1f to "sunbathe/rotation")
                enqueue(SimpleAnimationAction(pair))
            }
        } else {
            // The actor must roll back from the stomach before the end clip can play.
            if (rotation) {
                enqueue(SimpleAnimationAction("sunbathe/rotation2"))
            }
            enqueue(SimpleAnimationAction("sunbathe/end"))
            resume()
        }
    }

    override fun getNextAnimation(walkAnim: String, loop: Boolean): String? {
        // After the end clip, a looping request continues with "rotation/0" and a non-looping one
        // gets null; all other clips are left to the base class.
        if (walkAnim == "sunbathe/end") {
            if (loop) {
                return "rotation/0"
            }
            return null
        }
        return super.getNextAnimation(walkAnim, loop)
    }

    override fun onEvent(event: ActorEventBus.Event) {
    }

    override fun onStart() {
        setFacing(if (Random.nextBoolean()) 1 else 2)
        enqueue(AnimationAction("sunbathe/start"))
    }

    /**
     * Every clip in sunbatheAnimations plays at 0.75 speed; any other name keeps the base scale.
     */
    override fun getSpeedScale(track: Int, name: String): Float {
        for (animation in sunbatheAnimations) {
            if (animation == name) {
                return rotationSpeed
            }
        }
        return super.getSpeedScale(track, name)
    }

    override fun getMovementSpeed(): Float {
        return baseMovementSpeed() * 2
    }

    override fun onDispose() {
        events().removeListener(this)
    }

    /**
     * The direction is random (1 or 2), and scale falls in [0.4, 0.6). For example, a scale of 0.5
     * in the third case gives an offset of (75, 0).
     */
    private inner class SunbatheRotationTask() : RotationTask() {
        init {
            val random = Random.Default
            setDirection(if (random.nextBoolean()) 1 else 2)
            val scale = random.nextFloat() * 0.2f + 0.4f
            // The target point is set before the offset is computed, as the offset may depend on it
            val dir = when (random.nextInt(3)) {
                0 -> {
                    setTargetPoint(0)
                    // The offset points from the target landmark toward landmark 52, shortened by
                    // scale.
                    landmarks().get(52).position().sub(landmarks().get(pointId()).position()).mul(scale)
                }
                1 -> {
                    setTargetPoint(52)
                    // The offset points from landmark 52 toward landmark 50, shortened by scale.
                    landmarks().get(50).position().sub(landmarks().get(52).position()).mul(scale)
                }
                else -> {
                    setTargetPoint(46)
                    // Only horizontal offset, between 60 and 90 units.
                    Vector2(scale * 150f, 0f)
                }
            }
            setOffset(dir)
        }

        override fun owner(): task.Task {
            return this@GrandpaSunbathe
        }

    }

    companion object
}
