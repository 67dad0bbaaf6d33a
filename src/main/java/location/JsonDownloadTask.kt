package location

import kotlinx.serialization.json.JsonObject
import platform.Platform
import rs.core.RsError
import rs.core.json.JsonUtil
import rs.core.task.Task
import store.StoreConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Gets a JSON object from a server: the request runs on the worker thread through
 * HttpURLConnection, and the task finishes on its own thread, in [onJsonLoaded] or with a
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
        val owner = threadController
        Platform.getWorkerThread().post {
            var text: String? = null
            var error: Exception? = null
            try {
                text = read(url)
            } catch (e: Exception) {
                error = e
            }
            owner.post {
                if (isFinished || !isRunning) return@post
                if (error != null) {
                    errorFinish(RsError("network", "$url: ${error.message}", error))
                    return@post
                }
                val json = try {
                    JsonUtil.parse(text)
                } catch (e: Exception) {
                    null
                }
                if (json == null) {
                    errorFinish(RsError("error", "$url: no JSON object"))
                    return@post
                }
                onJsonLoaded(json)
            }
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000

        /**
         * The server that answers location info and weather requests.
         */
        const val SERVER_NAME = "weather"

        fun serverUrl(path: String): String = StoreConfig.serverUrl(SERVER_NAME) + path

        fun query(params: Map<String, Any?>): String = params.entries
            .filter { it.value != null }
            .joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }

        private fun read(url: String): String {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = TIMEOUT_MS
                c.readTimeout = TIMEOUT_MS
                c.setRequestProperty("Accept", "application/json")
                val code = c.responseCode
                if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
                return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                c.disconnect()
            }
        }
    }
}
