package device

import core.AppContext

/**
 * Facts about the device the app runs on.
 */
object DeviceInfo {
    fun getDpi(): Int = AppContext.getContext().resources.displayMetrics.densityDpi
}
