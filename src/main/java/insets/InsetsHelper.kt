/*
 * Pads a view by the system bars' insets on top of its own padding.
 */
package insets

import android.view.View

object InsetsHelper {
    /**
     * Pads [view] by the system bars' insets as they arrive.
     */
    fun apply(view: View) {
        // The padding is read once, so each pass adds the bars to it, e.g. top 8 with a 24 bar
        // gives 32 every time.
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars())
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            insets
        }
    }
}
