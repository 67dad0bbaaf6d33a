package village

import app.actions.ArenaTarget
import app.tasks.CallbackTask
import app.tasks.ScriptTask
import app.village.moroz.Gift
import village.animal.AnimalTargetBase
import village.cat.CatScript
import kotlin.math.abs

/**
 * Walks the animal to [target] (a random spot of its level when the target has no place), turns
 * it the way the target says and runs the target's interaction there.
 */
class GoTargetAnimalScript(val target: ArenaTarget) : AnimalScript("go_target") {
    /**
     * The activity the animal is on its way to; it becomes the animal's activity on arrival.
     */
    var startActivity: String? = null

    /**
     * The animal starts from sitting, so it first stands up.
     */
    var startSitting = false

    var isIgnoreBounds: Boolean
        get() = target.isIgnoreBounds
        set(value) {
            target.isIgnoreBounds = value
        }

    /**
     * Whether the animal got to the target.
     */
    var isReached = false
        private set

    override fun doAttach() {
        val animal = getAnimal()
        target.activate()
        if (startSitting) {
            animal.targetPose = Pose.SIT
            add(animal.createPoseAction(Pose.STAND))
        }
        if (target.getTargetX().isNaN() && target.getNodeId() == -1) {
            target.setTargetX(animal.getViewportWorldXRange().random())
        }
        val (position, direction) = target.getPositionAndDirection(animal)
        val dx = position.x - animal.worldX
        if (abs(dx) >= 1f) {
            animal.direction = if (dx < 0f) 1 else 2
            add(WalkTask(animal.walkSpeed, abs(dx)))
        }
        add(CallbackTask {
            if (!position.y.isNaN() && !target.isIgnoreBounds) animal.worldZ = position.y
            if (direction != 0) animal.direction = direction
            isReached = true
        })
        if (target is AnimalTargetBase) {
            add(target.interaction())
        }
        if (target is Gift.GiftFlight) {
            val scene = target.createScene()
            if (scene != null) {
                if (scene is CatScript) {
                    add(CallbackTask {
                        scene.setActor(animal)
                        scene.hideCatOnStart()
                    })
                }
                add(ScriptTask(scene))
            }
        }
        val activity = startActivity
        if (activity != null) {
            add(CallbackTask { animal.setGoingActivity(null) })
        }
    }

    override fun doDispose() {
        target.deactivate()
    }

    /**
     * The walk has its own steps: nothing more is queued while they run.
     */
    override fun onThinkIdle() {}
}
