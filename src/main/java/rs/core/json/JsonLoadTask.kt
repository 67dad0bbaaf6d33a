package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import platform.Platform
import rs.core.RsError
import rs.core.task.Task
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gets a JSON document from a URL: the request runs on the worker thread, and the task finishes on
 * its own thread with [getJson] set, or with a "network" or "error" error. A result arriving after
 * cancel is dropped. A [isManual] load, asked for by the user, may be retried.
 */
open class JsonLoadTask(val url: String) : Task() {
    private var json: JsonElement? = null

    var isManual: Boolean
        get() = getAllowRetry()
        set(value) = setAllowRetry(value)

    /**
     * The loaded document; null until the task succeeds.
     */
    fun getJson(): JsonElement? = json

    override fun doStart() {
        downloadText(url) { text ->
            val parsed = try {
                Json.parseToJsonElement(text)
            } catch (e: Exception) {
                errorFinish(RsError("error", "$url: not JSON", e))
                return@downloadText
            }
            json = parsed
            done()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000

        fun read(url: String): String {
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

/**
 * Reads the URL on the worker thread and, back on the task's thread, hands the text on or finishes
 * the task with a "network" error. A result arriving after the task finished is dropped.
 */
fun Task.downloadText(url: String, onText: (String) -> Unit) {
    val owner = threadController
    Platform.getWorkerThread().post {
        val result = try {
            Result.success(JsonLoadTask.read(url))
        } catch (e: Exception) {
            Result.failure(e)
        }
        owner.post {
            if (isFinished || !isRunning) return@post
            result.onSuccess(onText).onFailure { e ->
                errorFinish(RsError("network", "$url: ${e.message}", e))
            }
        }
    }
}
