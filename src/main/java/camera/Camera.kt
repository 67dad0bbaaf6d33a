package camera

import app.landscape.tasks.LandscapeController
import geom.Vector2

/**
 * The focus of a landscape view's picture, as a photo camera has it: the point it aims at
 * ([setTarget]), the distance in focus ([setFocusDistance]) and the sharp area ([focus],
 * [focusSize]) that [applyFocus] takes and [update] shows.
 */
class Camera(private val view: LandscapeController) {
    private var target: Vector2? = null
    private var focusDistance = Float.NaN

    /**
     * The center of the sharp area in view pixels; null for all sharp.
     */
    var focus: Vector2? = null

    /**
     * The radius of the sharp area in view pixels.
     */
    var focusSize = 0f

    private var appliedFocus: Vector2? = null
    private var appliedFocusSize = 0f

    fun setTarget(value: Vector2?) {
        target = value
    }

    fun getTarget(): Vector2? = target

    /**
     * NaN means no distance is preferred.
     */
    fun setFocusDistance(value: Float) {
        focusDistance = value
    }

    fun getFocusDistance(): Float = focusDistance

    fun viewWidth(): Float = view.width

    fun viewHeight(): Float = view.landscape.viewHeight.toFloat()

    fun applyFocus() {
        appliedFocus = focus
        appliedFocusSize = focusSize
    }

    /**
     * Whether the view point lies in the applied sharp area (everything does without one).
     */
    fun isInFocus(x: Float, y: Float): Boolean {
        val f = appliedFocus ?: return true
        val dx = x - f.x
        val dy = y - f.y
        return dx * dx + dy * dy <= appliedFocusSize * appliedFocusSize
    }

    /**
     * Tells the view's listeners that the picture changed.
     */
    fun update() {
        view.onUpdate.dispatch()
    }
}
