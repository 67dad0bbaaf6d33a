package jsonutil

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Casts between JSON element kinds.
 */
object JsonElements {
    /**
     * Throws when the element is not an object.
     */
    @JvmStatic
    fun asObject(element: JsonElement): JsonObject =
        element as? JsonObject ?: throw IllegalArgumentException("JSON object expected, found $element")
}
