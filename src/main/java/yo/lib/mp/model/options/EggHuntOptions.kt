package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The egg hunt's progress as JSON text, stored under "eggHunt".
 */
object EggHuntOptions : OptionsNode("eggHunt") {
    /**
     * Null when there is no progress yet.
     */
    var jsonString: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(j: JsonObject?) {
        jsonString = JsonUtil.getString(j, "progress")
    }

    override fun doWriteJson(j: MutableMap<String, Any>) {
        JsonUtil.setString(j, "progress", jsonString)
    }
}
