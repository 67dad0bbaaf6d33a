/*
 * Each tween reads and writes the object's coordinate through lambdas, so it moves that object
 * directly.
 */
package tweens

import animation.PropertyTween
import rs.lib.mp.pixi.DisplayObject

/**
 * Tweens of a display object's position.
 */
object TweenFactory {
    fun forX(dob: DisplayObject): PropertyTween = PropertyTween({ dob.x }, { dob.x = it })

    fun forY(dob: DisplayObject): PropertyTween = PropertyTween({ dob.y }, { dob.y = it })
}
