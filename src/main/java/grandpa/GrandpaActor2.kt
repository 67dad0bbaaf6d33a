package grandpa

import app.tasks.SpineAnimationAction
import game.skate.WalkAnimations
import spine.actor.SpineActor
import village.grandma.Grandma

abstract class GrandpaActor2 : WalkAnimations {
    constructor(id: String) : super(id) {
        // Inertia is turned off for every subclass, so speed changes apply at once.
        motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun isAnimationAllowed(baseAnim: String): Boolean {
        // Any base animation whose name contains "home" is refused here; all others are left to
        // the parent rule.
        if (baseAnim.contains("home")) return false
        return super.isAnimationAllowed(baseAnim)
    }

    val animations: Grandma
        get() = activateActor().grandmaAnimations

    val grandpa: Grandpa
        get() = actor as Grandpa

    protected val grandpaSprite
        get() = grandpa.villageState

    protected fun playUmbrellaAnimation() {
        activateActor().actorFactory.loadAnimation("grandpa", "umbrella", "animation", 1f)
    }

    override fun onInitialize() {
        super.onInitialize()
        // No-op handlers on both actors
        baseActor.addCallback { _ -> }
        animations.addCallback { _ -> }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The umbrella end clip starts with no blend from whatever was playing.
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun onRefresh() {
        super.onRefresh()
    }

    /**
     * Plays "stretch" once (no loop) on track 0 and clears the grandpa track only after the parent
     * finish logic runs.
     */
    inner class StretchAction : SpineAnimationAction() {
        private val label = "stretch"

        override val name: String
            get() = label

        override fun onStart() {
            target.isVisible = true
            this@GrandpaActor2.spineController.setAnimation(0, "stretch", false)
        }

        override fun onTick(f: Float) {
            advanceAnimation(0, f)
        }

        override fun onFinish() {
            super.onFinish()
            grandpa.clearTrack()
        }
    }

    companion object {
        private val headAnimations = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )
    }
}
