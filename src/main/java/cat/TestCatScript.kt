package cat

import village.Pose
import village.cat.Cat
import village.cat.CatScript

/**
 * The cat's test run: it stands, shakes itself, sits with one of its sitting idles, lies
 * down with one of its resting idles and gets up; then the script ends.
 */
class TestCatScript : CatScript("test_cat") {
    override fun doStart() {
        cat.isVisible = true
        setPose(Pose.STAND)
        queueSceneAnimation("idle/shakes_off")
        setPose(Pose.SIT)
        queueSceneAnimation(Cat.getSitFrames().random())
        setPose(Pose.LIE)
        queueSceneAnimation(Cat.getLieRestFrames().random())
        setPose(Pose.STAND)
        finish()
    }
}
