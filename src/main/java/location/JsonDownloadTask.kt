package location

import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.json.JsonUtil
import rs.core.json.downloadText
import rs.core.task.Task
import store.StoreConfig
import java.net.URLEncoder

/**
 * Gets a JSON object from a server: the request runs on the worker thread (as [downloadText]
 * reads it), and the task finishes on its own thread, in [onJsonLoaded] or with a
 * "network" error. A result arriving after cancel is dropped.
 */
abstract class JsonDownloadTask : Task() {
    protected abstract fun createUrl(): String

    /**
     * Called on the task's thread; it ends the task with done() or errorFinish().
     */
    protected abstract fun onJsonLoaded(json: JsonObject)

    override fun doStart() {
        startDownload()
    }

    protected fun startDownload() {
        val url = createUrl()
        downloadText(url) { text ->
            val json = try {
                JsonUtil.parse(text)
            } catch (e: Exception) {
                null
            }
            if (json == null) {
                errorFinish(RsError("error", "$url: no JSON object"))
                return@downloadText
            }
            onJsonLoaded(json)
        }
    }

    companion object {
        /**
         * The server that answers location info and weather requests.
         */
        const val SERVER_NAME = "weather"

        fun serverUrl(path: String): String = StoreConfig.serverUrl(SERVER_NAME) + path

        fun query(params: Map<String, Any?>): String = params.entries
            .filter { it.value != null }
            .joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
    }
}
