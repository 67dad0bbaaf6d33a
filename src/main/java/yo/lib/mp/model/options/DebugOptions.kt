/*
 * Holds two debug switches in the options tree under "debug"; both default to false when read.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * Debug switches, stored under "debug".
 */
object DebugOptions : OptionsNode("debug") {
    var isPanelVisible = false
        set(value) {
            // The old and new values go to invalidateOnChange before the field changes.
            invalidateOnChange(field, value)
            field = value
        }

    var isNanoMonitorVisible = false
        /**
         * The JVM name keeps this accessor from clashing with the isNanoMonitorVisible() function
         * below, which callers use as a plain method.
         */
        @JvmName("nanoMonitorVisibleValue") get
        @JvmName("nanoMonitorVisibleValue") set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    fun isNanoMonitorVisible(): Boolean = isNanoMonitorVisible

    override fun doReadJson(j: JsonObject?) {
        isPanelVisible = JsonUtil.getBoolean(j, "panelVisible", false)
        isNanoMonitorVisible = JsonUtil.getBoolean(j, "nanoMonitorVisible", false)
    }

    override fun doWriteJson(j: MutableMap<String, Any>) {
        JsonUtil.setBooleanWithDefault(j, "panelVisible", isPanelVisible, false)
        JsonUtil.setBooleanWithDefault(j, "nanoMonitorVisible", isNanoMonitorVisible, false)
    }
}
