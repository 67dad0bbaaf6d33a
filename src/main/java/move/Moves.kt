package move

import geom.Vector2

/**
 * Walks the human to the spot [spotId], moved by [offset].
 */
open class WalkToPointAction(spotId: Int, offset: Vector2? = null) : app.motion.WalkToPointAction(spotId, offset)

/**
 * Moves the human (at his current gait) to the spot [spotId], moved by [offset].
 */
class MoveToPointAction(spotId: Int, offset: Vector2? = null) : WalkToPointAction(spotId, offset)

/**
 * The human stops and stands.
 */
class StopAction : app.motion.StopAction()

/**
 * A step lasting [duration] ms: [enter] when it starts, then it waits.
 */
open class TimedAction(private val duration: Long) : action.Action() {
    private var left = 0f

    override fun doStart() {
        left = duration / 1000f
        super.doStart()
    }

    override fun doTick(f: Float) {
        super.doTick(f)
        left -= f * script.speedFactor
        if (left <= 0f) finish()
    }

    override fun tick(seconds: Float) {
        super.tick(seconds)
    }
}
