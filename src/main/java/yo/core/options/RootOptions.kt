package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import platform.Platform
import rs.core.json.JsonUtil
import rs.core.thread.Invalidator
import yo.lib.mp.model.storage.YoStorage

/**
 * The root of the options tree, stored in the model storage as "options". Any option change
 * saves the tree and dispatches [onChange] on the main thread's next turn; changes made while reading do neither, and nothing is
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

    /**
     * Setters tell of a change before they store the new value, so the save and the event wait for
     * the main thread's next turn; changes made meanwhile go out together.
     */
    private val changeInvalidator by lazy {
        Invalidator({
            if (loaded) save()
            onChange.dispatch(this)
        }, "RootOptions", Platform.mainThread)
    }

    override fun invalidate() {
        if (reading) return
        changeInvalidator.invalidate()
    }
}
