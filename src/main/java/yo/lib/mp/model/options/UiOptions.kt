package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsJson
import yo.core.options.OptionsNode

/**
 * User interface options, stored under "ui": the HUD and its inspector, the copyright bar and
 * when the geo landscape binding was last asked for.
 */
object UiOptions : OptionsNode("ui") {
    val hud: Hud
        get() = Hud

    var toShowCopyrightBar = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * 0 when the binding was never asked for.
     */
    var lastGeoLandscapeBindingRequestTimestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    init {
        addChild(Hud)
    }

    override fun doReadJson(j: JsonObject?) {
        toShowCopyrightBar = JsonUtil.getBoolean(j, "showCopyrightBar", true)
        // A missing timestamp reads as 0, the value meaning the binding was never asked for.
        lastGeoLandscapeBindingRequestTimestamp = OptionsJson.getLong(j, "lastGeoLandscapeBindingRequestTimestamp", 0)
    }

    override fun doWriteJson(j: MutableMap<String, Any>) {
        JsonUtil.setBooleanWithDefault(j, "showCopyrightBar", toShowCopyrightBar, true)
        OptionsJson.setLong(j, "lastGeoLandscapeBindingRequestTimestamp", lastGeoLandscapeBindingRequestTimestamp, 0)
    }

    /**
     * Whether the HUD is shown, and its inspector.
     */
    object Hud : OptionsNode("hud") {
        var isVisible = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Unlike Hud, Inspector is a class; this is the one instance Hud creates and attaches.
         */
        val inspector = Inspector()

        init {
            addChild(inspector)
        }

        override fun doReadJson(j: JsonObject?) {
            // A missing "visible" key leaves the HUD shown.
            isVisible = JsonUtil.getBoolean(j, "visible", true)
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "visible", isVisible, true)
        }
    }

    class Inspector : OptionsNode("inspector") {
        var isVisible = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            // As with the HUD, a missing "visible" key leaves the inspector shown.
            isVisible = JsonUtil.getBoolean(j, "visible", true)
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "visible", isVisible, true)
        }
    }
}
