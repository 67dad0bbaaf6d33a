package dogtrack

import app.Directions
import app.tasks.ScriptTask
import kotlin.math.abs
import kotlin.math.min
import village.Animal

/**
 * The animal moving in the gait [gait] ("walk" or "run") to [targetX], or to a random spot of the
 * viewport when none is given, looping the gait's animation; it finishes there.
 */
open class RunTrack(private val gait: String, private var targetX: Float = Float.NaN) : ScriptTask() {
    private var remaining = 0f
    private var speed = 0f

    override fun getTypeName() = "Run($gait)"

    /**
     * Where the animal goes when no target was given.
     */
    protected open fun pickTargetX(animal: Animal): Float = animal.getViewportWorldXRange().random()

    override fun doStart() {
        val animal = owner.getArenaActor() as Animal
        if (targetX.isNaN()) targetX = pickTargetX(animal)
        remaining = abs(targetX - animal.worldX)
        speed = if (gait == "run") animal.runSpeed else animal.walkSpeed
        if (remaining <= 0f || speed <= 0f) {
            finish()
            return
        }
        animal.direction = if (targetX < animal.worldX) Directions.LEFT else Directions.RIGHT
        val animation = "$gait/default"
        if (animal.isLoaded() && animal.spineObject.state.hasAnimation(animation)) {
            animal.playAnimation(0, animation, true)
        }
    }

    override fun doTick(f: Float) {
        val animal = owner.getArenaActor() as Animal
        val step = min(speed * f, remaining)
        animal.worldX += Directions.toSign(animal.direction) * step
        remaining -= step
        if (remaining <= 0f) finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
