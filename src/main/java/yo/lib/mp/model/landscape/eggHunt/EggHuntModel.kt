package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import rs.core.json.JsonUtil
import rs.core.severe
import yo.lib.mp.model.options.EggHuntOptions

/**
 * The egg hunt of a landscape context: whether it runs, and the player's progress read from the
 * given JSON text. Progress changes are written back to [EggHuntOptions.jsonString].
 */
class EggHuntModel(json: String?) {
    val onChange = Signal()

    var isEnabled = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    val progress = Progress(parse(json))

    private fun onProgressChange() {
        EggHuntOptions.jsonString = JsonUtil.stringify(progress.toJson())
        onChange.dispatch(this)
    }

    /**
     * The player's progress; keys it does not know are kept as read.
     */
    inner class Progress(json: JsonObject?) {
        private val values = LinkedHashMap<String, Any>(json ?: emptyMap())

        fun isWelcomeSeen(): Boolean = JsonUtil.getBoolean(toJson(), KEY_WELCOME_SEEN, false)

        fun setWelcomeSeen(value: Boolean) {
            if (isWelcomeSeen() == value) return
            JsonUtil.setBooleanWithDefault(values, KEY_WELCOME_SEEN, value, false)
            onProgressChange()
        }

        fun toJson(): JsonObject = JsonUtil.toObject(values)
    }

    private companion object {
        const val KEY_WELCOME_SEEN = "welcomeSeen"

        fun parse(json: String?): JsonObject? = try {
            JsonUtil.parse(json)
        } catch (e: Exception) {
            severe("EggHuntModel, progress not readable: $e")
            null
        }
    }
}
