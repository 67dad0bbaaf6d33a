package script

import app.tasks.ScriptAction
import engine.startTrack
import game.skate.WalkAnimations
import geom.Angles
import geom.Vector2

/**
 * Walks the human straight to [target] (x, z) on the scene's directional walk animation, at his
 * walk speed times the scene's speed and its walk set's; on arrival he faces [direction] when it is
 * given (1 left, 2 right).
 */
class GoScript(private val direction: Int, private val target: Vector2) : ScriptAction() {
    constructor(target: Vector2) : this(0, target)

    /**
     * 1: the human stands in his idle pose on arrival; 0: he stays in his walk.
     */
    var mode = 0

    /**
     * Whether the walk goes on from a walk on the same heading without restarting its animation.
     */
    var isContinuous = false

    /**
     * Whether a skip stops the human where he is; otherwise he is put at [target].
     */
    var isInterruptible = false

    override val name: String
        get() = "go $target"

    private val scene: WalkAnimations
        get() = script as WalkAnimations

    override fun doStart() {
        val human = scene.human
        val delta = target - human.getWorldPositionXZ()
        if (delta.length() == 0f) {
            arrive()
            return
        }
        val angle = Angles.snapAngle(Math.toDegrees(Math.atan2(delta.y.toDouble(), delta.x.toDouble())).toFloat())
        val sameHeading = human.angle == Angles.normalize(angle)
        human.setFacingAngle(angle)
        if (!isContinuous || !sameHeading) {
            human.spineController.startTrack(0, scene.getDirectionalAnim(angle.toFloat(), human.direction == 2), true)
        }
    }

    override fun doTick(f: Float) {
        val human = scene.human
        val delta = target - human.getWorldPositionXZ()
        val len = delta.length()
        val step = human.walkSpeed * scene.getSpeed() * (human.animSet?.walkParams?.speed ?: 1f) * human.timeScale * f
        if (len <= step) {
            human.worldX = target.x
            human.worldZ = target.y
            arrive()
            return
        }
        human.worldX += delta.x / len * step
        human.worldZ += delta.y / len * step
    }

    override fun skip() {
        if (isStarted && !isFinished && !isInterruptible) {
            scene.human.worldX = target.x
            scene.human.worldZ = target.y
        }
        super.skip()
    }

    private fun arrive() {
        val human = scene.human
        if (direction != 0) human.direction = direction
        if (mode == 1) human.spineController.startTrack(0, human.defaultAnim, true)
        finish()
    }
}
