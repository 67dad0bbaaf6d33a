package uiutils

import android.content.Context
import android.view.Menu

object ScreenMetrics {
    /**
     * The smaller side of the screen, in px.
     */
    fun getBaseSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels)
    }
}

object MenuTinter {
    /**
     * Shows the icons of the menu's items at full opacity, tinted or not.
     */
    fun apply(menu: Menu) {
        for (i in 0 until menu.size()) {
            menu.getItem(i).icon?.alpha = 255
        }
    }
}
