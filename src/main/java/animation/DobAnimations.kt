/*
 * Builds PropertyAnimators that tween a display object's x or y, through read and write closures.
 */
package animation

import animator.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

object DobAnimations {
    fun createXAnimator(dob: DisplayObject): PropertyAnimator = PropertyAnimator({ dob.x }, { dob.x = it })

    fun createYAnimator(dob: DisplayObject): PropertyAnimator = PropertyAnimator({ dob.y }, { dob.y = it })
}
