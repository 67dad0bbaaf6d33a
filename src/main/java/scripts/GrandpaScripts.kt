package scripts

import app.tasks.AnimationTask

/**
 * Grandpa's steps shared by his scenes with a thing in his hands.
 */
object GrandpaScripts {
    /**
     * Grandpa gets ready: he plays "prepare" once.
     */
    class Prepare : AnimationTask("prepare")

    /**
     * Grandpa waits a moment: he plays "wait" once.
     */
    class Wait : AnimationTask("wait")

    /**
     * Grandpa takes pose [index]: he plays "pose_<index>" once.
     */
    class Pose(index: Int) : AnimationTask("pose_$index")
}
