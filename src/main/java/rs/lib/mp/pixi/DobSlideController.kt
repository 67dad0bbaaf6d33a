/*
 * Slides a display object in or out of its box by animating x (directions 1 and 2) or y
 * (directions 3 and 4) over 150 ms. slide() resolves the direction, with 0 picking the nearest
 * edge, and computes a target coordinate. In mode 1 the object starts at that target and moves
 * back to where it was. When the tween ends, the single reused slideEvent is dispatched on signal,
 * and mode 2 also hides the object.
 */
package rs.lib.mp.pixi

import animation.DobAnimations
import animator.Animator
import animator.AnimatorListenerAdapter
import animator.PropertyAnimator
import rs.core.event.Event
import rs.core.event.Signal
import ui.ActivatableObject

class DobSlideController(private val dob: DisplayObject) {
    /**
     * Read for width and height when the direction is 0, 2 or 4, so it must be assigned before
     * those slides or the lateinit access throws.
     */
    lateinit var box: ActivatableObject
    var direction: Int = 0
    /**
     * 1 slides in from the computed position, 2 hides the object when the tween ends, and any
     * other value slides out and stays visible.
     */
    var mode: Int = 1
    /**
     * True from the start of a staged slide until the tween's end listener runs.
     */
    var sliding: Boolean = false
        private set
    private var animation: PropertyAnimator? = null

    val signal: Signal = Signal()
    private val slideEvent = SlideEvent()

    /**
     * Drops the animator so the next slide() builds a new one; sliding is not reset here.
     */
    fun cancelAnimation() {
        animation?.cancel()
        animation?.dispose()
        animation = null
    }

    fun slide() {
        val currentAnimation = animation
        // Stops a running tween first so that two tweens never drive the same coordinate.
        if (currentAnimation != null && currentAnimation.isRunning()) {
            currentAnimation.cancel()
        }

        // With no stage nothing is animated, but listeners are still notified at once and sliding
        // stays unchanged.
        if (dob.stage == null) {
            signal.dispatch(slideEvent)
            return
        }

        sliding = true

        // Direction 0 picks the direction from the object's position inside the box
        var resolvedDirection = direction
        // Example: box 400 wide, x=300, width 80 gives left 300 and right 20, so direction 2 with
        // distance 20. Then y=50 is not below 20, so the top edge is not chosen. Comparisons are
        // strict, so on ties the earlier edge wins.
        if (resolvedDirection == 0) {
            val helper = DisplayObjectUtil
            var distance = dob.x
            val rightDistance = box.width - (dob.x + helper.width(dob))
            if (rightDistance < distance) {
                resolvedDirection = 2
                distance = rightDistance
            } else {
                resolvedDirection = 1
            }

            if (dob.y < distance) {
                resolvedDirection = 3
                distance = dob.y
            }

            if (box.height - (dob.y + helper.height(dob)) < distance) {
                resolvedDirection = 4
            }
        }

        var targetX = 0f
        var targetY = 0f
        when (resolvedDirection) {
            // Example: x=30, width 50 gives -80, which places the right edge at -30, left of the
            // box.
            1 -> targetX = -(dob.x + DisplayObjectUtil.width(dob))
            2 -> targetX = box.width - dob.x
            3 -> targetY = -(dob.y + DisplayObjectUtil.height(dob))
            4 -> targetY = box.height
        }
        val horizontal = resolvedDirection == 1 || resolvedDirection == 2

        // Mode 1 starts from the computed position and slides back to the current one
        if (mode == 1) {
            if (horizontal) {
                val x = dob.x
                dob.x = targetX
                targetX = x
            } else {
                val y = dob.y
                dob.y = targetY
                targetY = y
            }
        }

        animation?.cancel()
        val generated = if (horizontal) DobAnimations.createXAnimator(dob) else DobAnimations.createYAnimator(dob)
        animation = generated
        val tween = generated
        tween.setDuration(150L)
        tween.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                sliding = false
                signal.dispatch(slideEvent)
                if (mode == 2) {
                    dob.visible = false
                }
            }
        })
        // Visibility is set before starting so a slide-in still shows after an earlier mode 2
        // slide hid the object.
        dob.visible = true
        tween.setTargetValue(if (horizontal) targetX else targetY)
        tween.start()
    }

    inner class SlideEvent : Event("DobSlideController")

    companion object
}
