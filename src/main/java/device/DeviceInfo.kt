package device

import android.content.res.Configuration
import core.AppContext

/**
 * Facts about the device the app runs on.
 */
object DeviceInfo {
    fun getDpi(): Int = AppContext.getContext().resources.displayMetrics.densityDpi

    /**
     * The device shows its system UI in the day (light) theme: night mode is not on.
     */
    val prefersDayTheme: Boolean
        get() {
            val uiMode = AppContext.getContext().resources.configuration.uiMode
            return (uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * A phone: the screen's smaller side is under 600 dp.
     */
    fun isPhone(): Boolean = AppContext.getContext().resources.configuration.smallestScreenWidthDp < 600

    /**
     * The restricted build: no purchases offered in the app.
     */
    fun isRestrictedMode(): Boolean = platform.BuildFlags.isRestricted
}
