package files

import rs.core.task.RunnableTask
import threading.ThreadTarget
import java.io.File

/**
 * Moves files and folders, given by paths relative to [srcDir], to the same paths under [dstDir],
 * on the worker thread. Every path is copied first; the sources are deleted only when all copies
 * succeeded, so a failed move loses nothing. Fails when a copy or a delete fails.
 */
class SafeMoveFilesTask(
    private val srcDir: File,
    private val dstDir: File,
    private val relativePaths: Array<String>,
) : RunnableTask(ThreadTarget.BACKGROUND) {
    @Volatile
    private var okCopy = false
    private val copied = ArrayList<String>()

    fun srcDir(): File = srcDir

    fun dstDir(): File = dstDir

    /**
     * Whether every path was copied.
     */
    fun okCopyFiles(): Boolean = okCopy

    /**
     * The relative paths copied so far.
     */
    @Synchronized
    fun copiedFiles(): Array<String> = copied.toTypedArray()

    override fun doRun() {
        for (path in relativePaths) {
            val src = File(srcDir, path)
            val dst = File(dstDir, path)
            dst.parentFile?.mkdirs()
            if (!src.copyRecursively(dst, overwrite = true)) throw IllegalStateException("Copy failed, $src")
            synchronized(this) { copied.add(path) }
        }
        okCopy = true
        for (path in relativePaths) {
            val src = File(srcDir, path)
            if (!src.deleteRecursively()) throw IllegalStateException("Delete failed, $src")
        }
    }
}
