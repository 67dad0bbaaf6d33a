// Stand-in for the material showcase library (uk.co.deanwild:materialshowcaseview, outside code),
// under the short names the app calls: the view keeps what its builder set and tells its listener
// when it is shown and hidden; it draws nothing.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/**
 * Told when a showcase is shown (a) and dismissed (b).
 */
interface IShowcaseListener {
    fun a(showcaseView: MaterialShowcaseView)

    fun b(showcaseView: MaterialShowcaseView)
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
        listener?.a(this)
        return true
    }

    fun hide() {
        if (!isShowing) return
        isShowing = false
        listener?.b(this)
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder = apply { view.target = target }

        /** The content text. */
        fun i(text: CharSequence): Builder = apply { view.contentText = text }

        /** The mask colour. */
        fun e(color: Int): Builder = apply { view.maskColor = color }

        /** Dismiss on a touch anywhere. */
        fun h(value: Boolean): Builder = apply { view.dismissOnTouch = value }

        /** The target stays touchable. */
        fun c(value: Boolean): Builder = apply { view.targetTouchable = value }

        /** Dismiss on a touch of the target. */
        fun b(value: Boolean): Builder = apply { view.dismissOnTargetTouch = value }

        /** The padding around the target's shape, in pixels. */
        fun f(padding: Int): Builder = apply { view.shapePadding = padding }

        fun setListener(listener: IShowcaseListener): Builder = apply { view.listener = listener }

        fun build(): MaterialShowcaseView = view
    }
}
