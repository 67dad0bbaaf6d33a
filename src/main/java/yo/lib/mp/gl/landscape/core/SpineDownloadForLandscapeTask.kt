package yo.lib.mp.gl.landscape.core

import app.landscape.tasks.Landscape
import rs.core.RsError
import rs.core.file.FileDownloadTask
import rs.core.file.Storage
import rs.core.task.Task
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import java.io.File

/**
 * Loads a skeleton archive of a [landscape] that is not among the app's assets: an http(s) [url] is
 * first downloaded into the app's storage (kept there per landscape, archive name and [version], so
 * later loads read the copy), any other url is a file on disk. The archive is then read as
 * [SpineObjectLoadTask] does, with [atlasPath] and [skelPaths]; [spineObject] holds the result.
 */
class SpineDownloadForLandscapeTask(
    val landscape: Landscape,
    val spineManager: RsSpineManager,
    val atlasPath: String,
    val skelPaths: Array<String>,
    val url: String,
    val version: Int,
) : Task() {
    var spineObject: SpineObject? = null
        private set

    private var child: Task? = null

    init {
        setName("SpineDownloadForLandscapeTask($url)")
    }

    /**
     * Where a downloaded archive is kept.
     */
    val localFile: File
        get() {
            val id = landscape.info?.id ?: "unknown"
            val fileName = url.substringAfterLast('/').removeSuffix(".zip")
            return File(Storage.internalDirPath, "landscape/spine/" + id + "/" + fileName + "_" + version + ".zip")
        }

    override fun doStart() {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            load(url)
            return
        }
        val file = localFile
        if (file.isFile) {
            load(file.path)
            return
        }
        file.parentFile?.mkdirs()
        val task = FileDownloadTask(url, file)
        child = task
        task.onFinishSignal.addOnce { _: Any? ->
            child = null
            if (!isFinished) {
                val result = task.getResultFile()
                when {
                    task.isCancelled -> cancel()
                    !task.isSuccess || result == null -> errorFinish(task.getError() ?: RsError("loadError", "Download failed, $url"))
                    else -> load(result.path)
                }
            }
        }
        task.start()
    }

    private fun load(path: String) {
        val task = SpineObjectLoadTask(spineManager, path, atlasPath, skelPaths)
        child = task
        task.onFinishSignal.addOnce { _: Any? ->
            child = null
            if (!isFinished) {
                when {
                    task.isCancelled -> cancel()
                    !task.isSuccess -> errorFinish(task.getError() ?: RsError("spineLoadError", "Skeleton load failed, $path"))
                    else -> {
                        spineObject = task.spineObject
                        done()
                    }
                }
            }
        }
        task.start()
    }

    override fun doCancel() {
        child?.cancel()
        child = null
    }
}
