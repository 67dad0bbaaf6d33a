package ui

import android.view.View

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
}
