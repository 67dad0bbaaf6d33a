/*
 * Moves the cat from its current pose to the requested one by queueing the pose_change animations
 * between them, relying on Pose ordering, then a callback that records the target pose. The tasks
 * go to the front of the owner's command queue and this task finishes at once, so they run next
 * and in list order.
 */
package village.cat

import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.tasks.ScriptTask
import village.Pose

class CatChangePoseTask(private val pose: Pose) : ScriptTask() {

    /**
     * Casts without a check, so the owner's actor must be a Cat.
     */
    val cat get() = this.owner.arenaActor as Cat;

    override fun getTypeName() = "CatChangePose";

    override fun queuePoseChanges() {
        var currentPose = this.cat.pose;
        val targetPose = this.pose;
        if (currentPose == targetPose) {
            this.finish();
            return;
        }

        val tasks = mutableListOf<ScriptTask>();
        if (currentPose < targetPose) {
            if (currentPose == Pose.STAND) {
                tasks.add(PlayAnimationTask("pose_change/stand_to_sit"));
            }

            if (currentPose <= Pose.SIT && targetPose >= Pose.LIE) {
                tasks.add(PlayAnimationTask("pose_change/sit_to_rest"))
                // Updated so the next check can chain rest_to_back from the lie pose.
                currentPose = Pose.LIE;
            }

            if (currentPose == Pose.LIE && targetPose == Pose.LIE_BACK) {
                tasks.add(PlayAnimationTask("pose_change/rest_to_back"))
            }
        } else if (currentPose > targetPose) {

            if (currentPose == Pose.LIE_BACK && targetPose <= Pose.LIE) {
                tasks.add(PlayAnimationTask("pose_change/back_to_rest"))
                currentPose = Pose.LIE;
            }

            if (currentPose == Pose.LIE && targetPose <= Pose.SIT) {
                tasks.add(PlayAnimationTask("pose_change/rest_to_sit"))
            }

            if (currentPose >= Pose.SIT && targetPose == Pose.STAND) {
                tasks.add(PlayAnimationTask("pose_change/sit_to_stand"))
            }
        }
        // targetPose is set only after the animations play, since this callback is queued last.
        val callbackTask = CallbackTask {
            this.cat.targetPose = this.pose;
        }
        tasks.add(callbackTask);
        this.owner.commandProcessor.addAll(0, tasks);
        this.finish();
    }
}
