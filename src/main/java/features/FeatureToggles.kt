package features

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import core.AppContext

/**
 * What the device offers, read from Android's configuration and system services: its kind
 * (phone, tablet, TV) and the features that follow from it.
 */
object FeatureToggles {
    val instance: FeatureToggles
        get() = this

    private val context: Context
        get() = AppContext.getContext()

    private val configuration: Configuration
        get() = context.resources.configuration

    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL

    fun isTv(): Boolean =
        configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * A screen whose smallest side is at least 600 dp, not a TV.
     */
    fun isTablet(): Boolean = !isTv() && configuration.smallestScreenWidthDp >= 600

    fun isPhone(): Boolean = !isTv() && !isTablet()

    /**
     * A screen of Android's large or extra-large size class, not a TV.
     */
    fun isLargeScreen(): Boolean =
        !isTv() && (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    fun screenDpi(): Int = context.resources.displayMetrics.densityDpi

    /**
     * The user has set a font size above normal.
     */
    fun isLargeFontEnabled(): Boolean = configuration.fontScale > 1f

    /**
     * Low-memory devices get a reduced UI.
     */
    fun isReducedUi(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.isLowRamDevice ?: false
    }

    /**
     * Reporting the weather needs a touch screen.
     */
    fun isReportWeatherEnabled(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    /**
     * TVs are always in landscape orientation.
     */
    fun isLandscapeOnly(): Boolean = isTv()

    /**
     * Location (geo location monitoring) is available on this device.
     */
    fun isEnabled(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /**
     * Tablets and TVs show dialogs in the unified layout.
     */
    fun isUnifiedLayout(): Boolean = !isPhone()

    /**
     * Phone screens are too low in landscape for a dialog's image.
     */
    fun hideImageInLandscape(): Boolean = isPhone()

    /**
     * Chips, the larger buttons, on touch screens of phones.
     */
    val useChips: Boolean
        get() = isPhone()
}
