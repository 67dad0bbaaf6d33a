// Stand-in for the material showcase library (uk.co.deanwild:materialshowcaseview, outside code,
// not served here): the view keeps what its builder set and tells its listener
// when it is shown and hidden; it draws nothing.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/**
 * Told when a showcase is shown and dismissed.
 */
interface IShowcaseListener {
    fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView)

    fun onShowcaseDismissed(showcaseView: MaterialShowcaseView)
}

/**
 * A showcase over one target view.
 */
class MaterialShowcaseView(val activity: Activity) : FrameLayout(activity) {
    var target: View? = null
    var contentText: CharSequence? = null
    var maskColor = 0
    var dismissOnTouch = false
    var targetTouchable = false
    var dismissOnTargetTouch = false
    var shapePadding = 0
    var listener: IShowcaseListener? = null

    var isShowing = false
        private set

    fun show(): Boolean {
        if (isShowing) return false
        isShowing = true
        listener?.onShowcaseDisplayed(this)
        return true
    }

    fun hide() {
        if (!isShowing) return
        isShowing = false
        listener?.onShowcaseDismissed(this)
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder = apply { view.target = target }

        fun setContentText(text: CharSequence): Builder = apply { view.contentText = text }

        fun setMaskColour(color: Int): Builder = apply { view.maskColor = color }

        fun setDismissOnTouch(value: Boolean): Builder = apply { view.dismissOnTouch = value }

        fun setTargetTouchable(value: Boolean): Builder = apply { view.targetTouchable = value }

        fun setDismissOnTargetTouch(value: Boolean): Builder = apply { view.dismissOnTargetTouch = value }

        fun setShapePadding(padding: Int): Builder = apply { view.shapePadding = padding }

        fun setListener(listener: IShowcaseListener): Builder = apply { view.listener = listener }

        fun build(): MaterialShowcaseView = view
    }
}
