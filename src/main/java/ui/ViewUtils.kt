package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

/**
 * Small helpers for Android views.
 */
object ViewUtils {
    /**
     * VISIBLE or GONE.
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * VISIBLE or INVISIBLE (keeps its space).
     */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Calls [block] once, after the next layout of [view].
     */
    @JvmStatic
    fun onNextLayout(view: View, block: () -> Unit) {
        val observer = view.viewTreeObserver
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                block()
            }
        })
    }

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)
}
