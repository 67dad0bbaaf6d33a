package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import rs.core.json.JsonUtil
import yo.lib.mp.model.storage.YoStorage

/**
 * The root of the options tree, stored in the model storage as "options". Any option change
 * saves the tree and dispatches [onChange]; changes made while reading do neither.
 */
object RootOptions : OptionsNode("") {
    private const val STORAGE_NAME = "options"

    val onChange = Signal()

    val changed: Signal
        get() = onChange

    private var reading = false

    fun load() {
        reading = true
        try {
            readJson(YoStorage.readJson(STORAGE_NAME))
        } finally {
            reading = false
        }
    }

    fun save() {
        YoStorage.writeJson(STORAGE_NAME, toJson())
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, Any>()
        writeJson(map)
        return JsonUtil.toObject(map)
    }

    override fun invalidate() {
        if (reading) return
        save()
        onChange.dispatch(this)
    }
}
