package village.cat

import village.Pose

/**
 * The cat sits and idles: it plays one of its sit idle animations, then the script ends.
 */
class IdleAction : CatScript("cat_idle") {
    override fun onStart() {
        setPose(Pose.SIT)
        queueSceneAnimation(Cat.getSitFrames().random())
    }
}
