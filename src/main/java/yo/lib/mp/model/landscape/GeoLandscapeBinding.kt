package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.storage.YoStorage

/**
 * The geo landscape binding of each geo location: which binding the user chose for the landscape
 * picked there, stored in the model storage as "geo_landscape_binding". The landscape id itself
 * goes to the landscape manager. Location ids are resolved first, so "#home" means the home
 * location.
 */
object GeoLandscapeBinding {
    private const val STORAGE_NAME = "geo_landscape_binding"

    private val bindings: MutableMap<String, String> by lazy { readStored() }

    /**
     * The binding stored for the location; null when none.
     */
    @JvmStatic
    @Synchronized
    fun read(locationId: String?): String? {
        val id = YoModel.locationManager.resolveId(locationId) ?: return null
        return bindings[id]
    }

    /**
     * Selects the landscape for the location and stores the binding; a null binding removes it.
     */
    @JvmStatic
    fun write(locationId: String, landscapeId: String, binding: String?) {
        val id = checkNotNull(YoModel.locationManager.resolveId(locationId)) { "$locationId does not resolve" }
        synchronized(this) {
            if (binding == null) bindings.remove(id) else bindings[id] = binding
            YoStorage.writeJson(STORAGE_NAME, JsonObject(bindings.mapValues { JsonPrimitive(it.value) }))
        }
        YoModel.landscapeManager.selectLandscape(id, landscapeId)
    }

    private fun readStored(): MutableMap<String, String> {
        val result = LinkedHashMap<String, String>()
        val j = YoStorage.readJson(STORAGE_NAME) ?: return result
        for ((k, v) in j) {
            (v as? JsonPrimitive)?.contentOrNull?.let { result[k] = it }
        }
        return result
    }
}
