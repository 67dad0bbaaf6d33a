package ui

import android.content.Context
import kotlin.math.roundToInt

/**
 * Screen unit conversions.
 */
object UiUtil {
    /**
     * Density-independent pixels to whole pixels of the context's display.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()
}
