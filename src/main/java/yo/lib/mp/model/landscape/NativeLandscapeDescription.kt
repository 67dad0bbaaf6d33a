package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonUtil

/**
 * A built-in landscape's description, in the relaxed JSON form NativeLandscapeInfos keeps:
 * unquoted keys and line breaks inside strings are allowed.
 */
class NativeLandscapeDescription(val text: String) {
    /**
     * Parsed on first use; throws when the text is not readable.
     */
    val json: JsonObject by lazy { parser.parseToJsonElement(escapeLineBreaksInStrings(text)).jsonObject }

    fun createInfo(): LandscapeInfo {
        val id = checkNotNull(JsonUtil.getString(json, "id")) { "Landscape description without id" }
        val info = LandscapeInfo(id)
        info.name = JsonUtil.getString(json, "name")
        info.manifest = LandscapeManifest.readJson(json)
        info.localPath = "landscape/" + NativeLandscapeIds.findShortId(id)
        return info
    }

    private companion object {
        val parser = Json { isLenient = true }

        /**
         * Turns raw line breaks inside quoted strings into \n escapes.
         */
        fun escapeLineBreaksInStrings(s: String): String {
            val out = StringBuilder(s.length)
            var inString = false
            var escaped = false
            for (c in s) {
                when {
                    escaped -> {
                        escaped = false
                        out.append(c)
                    }
                    inString && c == '\\' -> {
                        escaped = true
                        out.append(c)
                    }
                    c == '"' -> {
                        inString = !inString
                        out.append(c)
                    }
                    inString && c == '\n' -> out.append("\\n")
                    inString && c == '\r' -> {}
                    else -> out.append(c)
                }
            }
            return out.toString()
        }
    }
}
