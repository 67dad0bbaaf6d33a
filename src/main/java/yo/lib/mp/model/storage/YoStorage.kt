package yo.lib.mp.model.storage

import core.AppContext
import java.io.File
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.severe

/**
 * The model's storage: one JSON file per name in the "model" folder of the app's files dir.
 */
object YoStorage {
    private const val DIR_NAME = "model"

    private val landscapeStorageAccess = LandscapeStorageAccess("landscape")

    /**
     * Where the user's own landscapes are kept.
     */
    @JvmStatic
    fun getLandscapeStorageAccess(): LandscapeStorageAccess = landscapeStorageAccess

    private fun file(name: String): File {
        val dir = File(AppContext.getContext().filesDir, DIR_NAME)
        dir.mkdirs()
        return File(dir, "$name.json")
    }

    /**
     * Null when nothing is stored under the name or the stored text is not a JSON object.
     */
    @Synchronized
    fun readJson(name: String): JsonObject? {
        val f = file(name)
        if (!f.exists()) return null
        return try {
            JsonUtil.parse(f.readText())
        } catch (e: Exception) {
            severe("YoStorage.readJson($name) failed: $e")
            null
        }
    }

    /**
     * Writes through a temporary file, so a failed write keeps the previous content.
     */
    @Synchronized
    fun writeJson(name: String, json: JsonObject) {
        val f = file(name)
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(JsonUtil.stringify(json))
        if (!tmp.renameTo(f)) {
            f.delete()
            check(tmp.renameTo(f)) { "Cannot write $f" }
        }
    }
}
