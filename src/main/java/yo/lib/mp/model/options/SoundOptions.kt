/*
 * Keeps the sound volume in the "sound" options node, clamped to 0..1 with 1 as the default.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * Sound options, stored under "sound".
 */
object SoundOptions : OptionsNode("sound") {
    private const val DEFAULT_VOLUME = 1f

    /**
     * From 0 (mute) to 1; other values are clamped.
     */
    var volume = DEFAULT_VOLUME
        set(value) {
            val v = value.coerceIn(0f, 1f)
            invalidateOnChange(field, v)
            field = v
        }

    override fun doReadJson(j: JsonObject?) {
        val v = JsonUtil.getFloat(j, "volume")
        // When getFloat gives NaN, the default 1 is used; any other value goes through the
        // setter's clamp, so a stored 3 reads as 1.
        volume = if (v.isNaN()) DEFAULT_VOLUME else v
    }

    override fun doWriteJson(j: MutableMap<String, Any>) {
        // The key is written only when the volume differs from 1, so a default volume leaves no
        // entry.
        if (volume != DEFAULT_VOLUME) j["volume"] = JsonPrimitive(volume) else j.remove("volume")
    }
}
