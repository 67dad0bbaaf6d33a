package app.tasks

import game.skate.WalkAnimations

/**
 * A step of a human's script that plays its animation when it starts ([playAnimation]) and is
 * told of the time passing ([onProgress]) until it finishes.
 */
abstract class ActionBase : WalkAnimations.Task() {
    /**
     * The kind of the step, for logs.
     */
    open fun getType(): String = javaClass.simpleName

    open fun playAnimation() {}

    /**
     * Called each tick with the seconds passed.
     */
    open fun onProgress(f: Float) {}

    override fun onEnter() {
        playAnimation()
    }

    override fun onTick(seconds: Float) {
        onProgress(seconds)
    }
}
