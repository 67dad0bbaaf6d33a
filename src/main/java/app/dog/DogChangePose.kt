package app.dog

import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.tasks.ScriptTask
import village.Pose

/**
 * Changes the dog's pose one step at a time (stand, sit, lie), playing each step's animation,
 * then takes the pose.
 */
class DogChangePose(private val pose: Pose) : ScriptTask() {
    val dog get() = owner.getArenaActor() as DogActor

    override fun getTypeName() = "DogChangePose"

    override fun queuePoseChanges() {
        var currentPose = dog.pose
        val targetPose = pose
        if (currentPose == targetPose) {
            finish()
            return
        }
        val tasks = mutableListOf<ScriptTask>()
        if (currentPose < targetPose) {
            if (currentPose == Pose.STAND) {
                tasks.add(PlayAnimationTask("pose_change/stand_to_sit"))
                currentPose = Pose.SIT
            }
            if (currentPose == Pose.SIT && targetPose >= Pose.LIE) {
                tasks.add(PlayAnimationTask("pose_change/sit_to_lie"))
            }
        } else {
            if (currentPose >= Pose.LIE) {
                tasks.add(PlayAnimationTask("pose_change/lie_to_sit"))
                currentPose = Pose.SIT
            }
            if (currentPose == Pose.SIT && targetPose == Pose.STAND) {
                tasks.add(PlayAnimationTask("pose_change/sit_to_stand"))
            }
        }
        tasks.add(CallbackTask { dog.targetPose = pose })
        // In front of the queue, so the pose changes before the steps already queued.
        owner.commandProcessor.addAll(0, tasks)
        finish()
    }
}
