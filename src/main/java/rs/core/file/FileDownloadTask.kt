package rs.core.file

import platform.Platform
import rs.core.RsError
import rs.core.task.Task
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads [url] into [file] on the worker thread: into a temporary file beside it, renamed when
 * complete, so a failed download never leaves a partial file. Finishes on the thread that started it.
 */
open class FileDownloadTask(val url: String, val file: File) : Task() {
    private var resultFile: File? = null

    init {
        name = "FileDownloadTask, url=$url"
    }

    /**
     * The downloaded file, once the task succeeded.
     */
    fun getResultFile(): File? = resultFile

    override fun doStart() {
        FileManager.onDownloadStart(this)
        val owner = threadController
        Platform.getWorkerThread().post {
            val error = try {
                download()
                null
            } catch (e: IOException) {
                RsError("loadError", "Download failed, url=$url, ${e.message}", e)
            }
            owner.post {
                if (isFinished) return@post
                if (error != null) {
                    errorFinish(error)
                } else {
                    resultFile = file
                    done()
                }
            }
        }
    }

    private fun download() {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            val dir = file.parentFile
            if (dir != null && !dir.isDirectory && !dir.mkdirs()) throw IOException("Can't create $dir")
            val tmp = File(file.path + ".part")
            connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) throw IOException("Can't rename $tmp to $file")
        } finally {
            connection.disconnect()
        }
    }
}
