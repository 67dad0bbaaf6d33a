package host

import android.content.pm.PackageManager
import android.content.res.Resources
import app.R
import core.AppContext

/**
 * What was installed: the package version, and [versionError] when the installed package cannot
 * run on this device because its resources are missing (an incomplete install).
 */
object BuildInfo {
    /**
     * The installed version, read from the package manager.
     */
    class Build(val versionName: String, val versionCode: Long) {
        fun id(): String = "$versionName ($versionCode)"

        override fun toString(): String = id()
    }

    val build: Build by lazy {
        val context = AppContext.getContext()
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            Build(info.versionName ?: "?", info.longVersionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            Build("?", 0L)
        }
    }

    private var versionErrorChecked = false
    private var versionErrorValue: String? = null

    /**
     * Null when the app's resources are present; otherwise what is missing. Found on first read;
     * an installer check may set it.
     */
    var versionError: String?
        get() {
            if (!versionErrorChecked) {
                versionErrorChecked = true
                versionErrorValue = try {
                    AppContext.getContext().resources.getString(R.string.app_name)
                    null
                } catch (e: Resources.NotFoundException) {
                    "resources not found"
                }
            }
            return versionErrorValue
        }
        set(value) {
            versionErrorChecked = true
            versionErrorValue = value
        }
}
