package warnings

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * A weather warning: its id, severity ("minor", "moderate", "severe", "extreme"), title and the
 * icon that shows it.
 */
data class Alert(
    private val id: String,
    private val severity: String,
    private val title: String,
    private val iconId: String,
) {
    fun getId(): String = id

    fun getSeverity(): String = severity

    fun getTitle(): String = title

    fun getIconId(): String = iconId

    companion object {
        /**
         * Null for an entry without an id.
         */
        fun fromJson(o: JsonObject): Alert? {
            val id = JsonUtil.getString(o, "id") ?: return null
            return Alert(
                id,
                JsonUtil.getString(o, "severity") ?: "unknown",
                JsonUtil.getString(o, "title") ?: "",
                JsonUtil.getString(o, "icon") ?: "info_outline",
            )
        }
    }
}
