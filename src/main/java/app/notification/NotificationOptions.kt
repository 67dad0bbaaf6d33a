/*
 * Keeps the user's notification settings as an options node named "notification", with four child
 * nodes for temperature, alerts, rain and temperature leaps. Each boolean passes its old and new
 * value to invalidateOnChange before storing, so changes reach the node's invalidation logic;
 * theme is stored without it. doReadJson fills every field from JSON with a fallback default, and
 * doWriteJson writes them back under the same keys, several through setBooleanWithDefault with the
 * matching default. Some defaults depend on whether the store config is restricted or on the
 * licence state, so they are evaluated at read time.
 */
package app.notification

import android.os.Build
import device.DeviceInfo
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import store.StoreConfig
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel

object NotificationOptions : OptionsNode("notification") {
    var enable = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var enableOnLockScreen = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var forecastEnabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var systemBlocked: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Defaults to on unless the store config is restricted, and read and write use the same
     * default.
     */
    var enableLandscapeNotifications: Boolean = isLandscapeNotificationsDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }


    /**
     * Set only from readTheme during doReadJson; unlike the flags, changing it does not call
     * invalidateOnChange.
     */
    var theme: String = "default"

    val temperatureOption = TemperatureOption()

    val alertsOption = AlertsOption()

    val rainOption = RainOption()

    val temperatureLeapOption = TemperatureLeapOption()


    /**
     * The four children are registered once, when the object is first initialized.
     */
    init {
        addChild(temperatureOption)
        addChild(alertsOption)
        addChild(rainOption)
        addChild(temperatureLeapOption)
    }

    override fun doReadJson(j: JsonObject?) {
        enable = JsonUtil.getBoolean(j, "enable", true)
        enableOnLockScreen = JsonUtil.getBoolean(j, "enableOnLockScreen", true)
        // Stored under "enableForecast". When the key is absent it follows the licence and is on
        // only for a free licence in trial.
        forecastEnabled = JsonUtil.getBoolean(j, "enableForecast", isTrialLicense())
        systemBlocked = JsonUtil.getBoolean(j, "systemBlocked", false)
        enableLandscapeNotifications =
            JsonUtil.getBoolean(j, "enableLandscapeNotifications", isLandscapeNotificationsDefault())
        theme = readTheme(j)
    }

    override fun doWriteJson(j: MutableMap<String, Any>) {
        JsonUtil.setBooleanWithDefault(j, "enable", enable, true)
        JsonUtil.setBooleanWithDefault(j, "enableOnLockScreen", enableOnLockScreen, true)
        JsonUtil.setBoolean(j, "enableForecast", forecastEnabled)
        JsonUtil.setBoolean(j, "systemBlocked", systemBlocked)
        JsonUtil.setBooleanWithDefault(
            j,
            "enableLandscapeNotifications",
            enableLandscapeNotifications,
            isLandscapeNotificationsDefault()
        )
        JsonUtil.setString(j, "theme", theme)
    }

    private fun isLandscapeNotificationsDefault(): Boolean {
        return !StoreConfig.isRestricted()
    }

    private fun isTrialLicense(): Boolean {
        val licenseManager = YoModel.licenseManager
        return licenseManager.isFree() && licenseManager.isTrial
    }

    /**
     * Returns the stored theme with two overrides: a null read becomes "day" on the listed
     * devices, and SDK 29 or above always gets "default". Example: manufacturer "HUAWEI", model
     * "X1", SDK 28, and the read returns null. The lowercased name contains "huawei" and the model
     * has neither "Nexus" nor "Y", so isHonor is true, doSkip is false, and the result is "day".
     */
    fun readTheme(j: JsonObject?): String {
        var result: String? = JsonUtil.getString(j, "theme", "default")
        val manufactureName = Build.MANUFACTURER.lowercase(java.util.Locale.ROOT)
        val isHuawei = manufactureName.contains("huawei")
        // The model checks are case-sensitive, so any model with a capital Y is excluded.
        val isHonor = isHuawei && !Build.MODEL.contains("Nexus") && !Build.MODEL.contains("Y")

        val isOtherCheck = listOf("letv", "coolpad", "asus", "lemobile", "nubia").any { manufactureName.contains(it) }

        // These devices fall back to the day theme when no theme is stored
        val doSkip = !((DeviceInfo.prefersDayTheme && Build.VERSION.SDK_INT < 28) || isHonor || isOtherCheck)

        if (!doSkip && result == null) result = "day"

        // This override runs last and replaces even a stored theme.
        if (Build.VERSION.SDK_INT >= 29) {
            result = "default"
        }

        return result ?: "default"
    }

    /**
     * Alerts toggle, stored under "enabled" with a default of true.
     */
    class AlertsOption : OptionsNode("alerts") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(j, "enabled", true)
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "enabled", isEnabled, true)
        }

        companion object
    }

    /**
     * Rain toggle. Its initial value and its JSON default both come from the store restriction, so
     * a restricted store starts with it off.
     */
    class RainOption : OptionsNode("rain") {
        var isEnabled: Boolean = !StoreConfig.isRestricted()
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(j, "enabled", isEnabledByDefault())
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "enabled", isEnabled, isEnabledByDefault())
        }

        companion object {
            fun isEnabledByDefault(): Boolean {
                return !StoreConfig.isRestricted()
            }
        }
    }

    /**
     * Temperature toggle; unlike the other children it uses the key "enable".
     */
    class TemperatureOption : OptionsNode("temperature") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(j, "enable", true)
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "enable", isEnabled, true)
        }

        companion object
    }

    /**
     * Follows the same rules as RainOption, under the node name "temperature_leap".
     */
    class TemperatureLeapOption : OptionsNode("temperature_leap") {
        var isEnabled: Boolean = !StoreConfig.isRestricted()
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(j, "enabled", isEnabledByDefault())
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "enabled", isEnabled, isEnabledByDefault())
        }

        companion object {
            fun isEnabledByDefault(): Boolean {
                return !StoreConfig.isRestricted()
            }
        }
    }

}
