package app.landscape.tasks

import platform.Platform
import rs.core.RsError
import rs.core.file.Directory
import rs.core.file.FileDownloadTask
import rs.core.file.Storage
import rs.core.task.Task
import store.StoreConfig
import yo.lib.mp.model.appdata.AppdataServer
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Brings the files of one landscape zip of the appdata server ("NAME_VERSION.zip" in the
 * landscape's folder) into [unpackDir]: downloads the zip and unpacks it there, unless the files of
 * that version are already unpacked and the load is not manual (a user retry downloads again).
 */
class LandscapeZipDownloadTask(landscape: Landscape, val fileName: String, private val fileVersion: Int) : Task() {
    private val landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)

    val unpackDir = Directory(Storage.internalDirPath, AppdataServer.LOCAL_LANDSCAPE_ROOT_PATH + "/" + landscapePath)

    private var fileNames: List<String> = emptyList()
    private var manual = false
    private var downloadTask: FileDownloadTask? = null

    /**
     * The files the zip must hold, such as "winter.png" and "winter.bin".
     */
    fun setFileNames(value: List<String>) {
        fileNames = value
    }

    fun setManual(value: Boolean) {
        manual = value
    }

    val zipUrl: String
        get() = StoreConfig.serverUrl(AppdataServer.SERVER_NAME) + "/" + AppdataServer.LANDSCAPE_DIR_NAME + "/" +
            landscapePath + "/" + fileName + "_" + fileVersion + ".zip"

    /**
     * Records which version of fileName is unpacked.
     */
    private val versionFile: File
        get() = unpackDir.file("$fileName.version")

    override fun doStart() {
        name = "LandscapeZipDownloadTask, $zipUrl"
        if (!manual && isUnpacked()) {
            done()
            return
        }
        val zipFile = File(Storage.internalDirPath, "appdata/tmp/" + landscapePath + "_" + fileName + "_" + fileVersion + ".zip")
        val task = FileDownloadTask(zipUrl, zipFile)
        downloadTask = task
        task.onFinishSignal.addOnce { _: Any? -> onDownloadFinish(task) }
        task.start()
    }

    override fun doCancel() {
        downloadTask?.cancel()
        downloadTask = null
    }

    private fun isUnpacked(): Boolean {
        val version = versionFile
        if (!version.isFile || version.readText().trim() != fileVersion.toString()) return false
        return fileNames.all { unpackDir.file(it).isFile }
    }

    /**
     * The zip is unpacked on the worker thread; the task finishes after, on its own thread.
     */
    private fun onDownloadFinish(task: FileDownloadTask) {
        downloadTask = null
        if (isFinished) return
        val zip = task.getResultFile()
        if (task.isCancelled) {
            cancel()
            return
        }
        if (!task.isSuccess || zip == null) {
            errorFinish(task.getError() ?: RsError("loadError", "Download failed, $zipUrl"))
            return
        }
        val owner = threadController
        Platform.getWorkerThread().post {
            val error = try {
                unpack(zip)
                null
            } catch (x: IOException) {
                RsError("unpackError", "Unpack failed, $zip, ${x.message}", x)
            } finally {
                zip.delete()
            }
            owner.post {
                if (isFinished) return@post
                if (error != null) errorFinish(error) else done()
            }
        }
    }

    private fun unpack(zip: File) {
        if (!unpackDir.mkdirs()) throw IOException("Can't create $unpackDir")
        val root = File(unpackDir.path).canonicalFile
        val found = HashSet<String>()
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val target = File(root, entry.name).canonicalFile
                // An entry may not leave the unpack folder.
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("Bad zip entry ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                target.outputStream().use { input.copyTo(it) }
                found.add(entry.name)
            }
        }
        val missing = fileNames.filter { it !in found }
        if (missing.isNotEmpty()) throw IOException("Zip misses $missing")
        versionFile.writeText(fileVersion.toString())
    }
}
