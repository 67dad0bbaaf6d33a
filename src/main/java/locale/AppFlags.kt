package locale

import android.text.TextUtils
import android.view.View
import app.R
import core.AppContext
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import platform.BuildFlags
import rs.core.event.Signal
import rs.core.severe

/**
 * The app's locale and the flags that follow from it and from the build. Texts are written in
 * English and [localize] looks them up in the asset "lang/<language>.json" (a JSON object from
 * English text to translation) of the device language, falling back to the English text. When the
 * device language changes, the table is reloaded on the next lookup and [onLocaleChange] is
 * dispatched with the new language.
 */
object AppFlags {
    val onLocaleChange = Signal()

    private var loadedLanguage: String? = null
    private var table: Map<String, String> = emptyMap()

    val locale: Locale
        get() = AppContext.getContext().resources.configuration.locales[0]

    fun getLanguage(): String = locale.language

    fun localize(text: String): String {
        val language = getLanguage()
        if (language != loadedLanguage) {
            loadTable(language)
        }
        return table[text] ?: text
    }

    fun translate(text: String): String = localize(text)

    /**
     * The localized [pattern] with "{0}", "{1}"... replaced by the arguments in order.
     */
    fun format(pattern: String, vararg args: Any?): String {
        var result = localize(pattern)
        args.forEachIndexed { i, arg -> result = result.replace("{$i}", arg.toString()) }
        return result
    }

    /**
     * "12 hours", localized; "{0}" in the translation stands for the number.
     */
    fun formatHours(hours: Int): String {
        val pattern = localize(if (hours == 1) "{0} hour" else "{0} hours")
        return pattern.replace("{0}", hours.toString())
    }

    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL

    /**
     * The regional (Ukrainian) locale: the device's country is Ukraine.
     */
    fun isRegionalLocale(): Boolean = locale.country == "UA"

    /**
     * The window draws under the system bars.
     */
    val immersiveMode: Boolean
        get() = AppContext.getContext().resources.getBoolean(R.bool.immersive_enabled)

    val isDebug: Boolean
        get() = BuildFlags.isDebug

    /**
     * Promo shots and previews show no debug UI.
     */
    val hideDebugUi: Boolean
        get() = BuildFlags.isPromoMode || BuildFlags.isPreviewMode

    private fun loadTable(language: String) {
        val changed = loadedLanguage != null
        loadedLanguage = language
        table = readTable(language)
        if (changed) {
            onLocaleChange.dispatch(language)
        }
    }

    private fun readTable(language: String): Map<String, String> {
        if (language == "en") return emptyMap()
        val text = try {
            AppContext.getContext().assets.open("lang/$language.json").bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            return emptyMap()
        }
        return try {
            val json: JsonObject = Json.parseToJsonElement(text).jsonObject
            json.entries.mapNotNull { (key, value) ->
                (value as? JsonPrimitive)?.takeIf { it.isString }?.let { key to it.content }
            }.toMap()
        } catch (e: IllegalArgumentException) {
            severe("AppFlags, bad lang/$language.json: $e")
            emptyMap()
        }
    }
}
