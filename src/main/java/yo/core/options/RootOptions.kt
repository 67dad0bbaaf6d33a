package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import rs.core.json.JsonUtil
import yo.lib.mp.model.storage.YoStorage

/**
 * The root of the options tree, stored in the model storage as "options". Any option change
 * saves the tree and dispatches [onChange]; changes made while reading do neither, and nothing is
 * saved before the first [load], so defaults never overwrite the stored options.
 */
object RootOptions : OptionsNode("") {
    private const val STORAGE_NAME = "options"

    val onChange = Signal()

    val changed: Signal
        get() = onChange

    private var reading = false
    private var loaded = false

    fun load() {
        reading = true
        try {
            readJson(YoStorage.readJson(STORAGE_NAME))
            loaded = true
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
        if (loaded) save()
        onChange.dispatch(this)
    }
}
