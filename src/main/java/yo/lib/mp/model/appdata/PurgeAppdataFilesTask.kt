/*
 * Purges stale files from the app's private appdata directory by moving them to the same-named
 * directory under StorageFiles.root(). doStart loads the appdata file records asynchronously. It
 * then walks every file on disk and matches each file's path relative to the appdata directory
 * against the record paths. Files whose matching record has expired, and files with no record at
 * all, are queued and handed to a SafeMoveFilesTask. Its finish listener drops passed entries from
 * expiredEntities and calls done(). Each branch that returns, including the empty queue and a
 * failed copy, ends the task through done().
 */
package yo.lib.mp.model.appdata

import core.AppContext
import entity.AppdataFileEntity
import files.SafeMoveFilesTask
import logging.AppLogger
import rs.core.file.StorageFiles
import rs.core.log
import rs.core.task.Task
import time.TimeUtils
import yo.core.options.AppOptions
import java.io.File

class PurgeAppdataFilesTask : Task() {
    /**
     * When true, every matched record counts as expired, whatever its date.
     */
    var debugPurgeAll = false
    private var expiredEntities: ArrayList<AppdataFileEntity>? = null
    private val onMoveFiles = Task.OnFinishListener {
        val task = it.task as SafeMoveFilesTask
        val okCopyFiles = task.okCopyFiles()
        // After a failed copy, the task logs the copied paths and finishes without cleaning
        // expiredEntities.
        if (!okCopyFiles) {
            AppLogger.putString("copiedFiles", task.copiedFiles().contentToString())
            AppLogger.logException(Exception("Failed to copy files"))
            done()
            return@OnFinishListener
        }

        val ok = task.isSuccess
        val srcDir = task.srcDir()
        val dstDir = task.dstDir()
        val paths = task.copiedFiles().joinToString("\n")
        log("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=${okCopyFiles}, ok=${ok}
    srcDir=${srcDir}
    dstDir=${dstDir}
    paths=${paths}
    """.trimIndent())

        cleanExpiredEntities()
        done()
    }

    private fun cleanExpiredEntities() {
        val now = TimeUtils.now()
        // expiredEntities stays null until records have been processed; in that case nothing is
        // cleaned.
        val iterator = expiredEntities?.iterator() ?: return
        while (iterator.hasNext()) {
            val entity = iterator.next()
            val expires = TimeUtils.parseTimestamp(entity.date())
            if (now > expires) {
                iterator.remove()
            }
        }
    }

    private fun deepCollectFiles(dir: File, out: ArrayList<File>) {
        // The filter is used as a visitor and always returns false, so results go only into out.
        // Directories are recursed into but not added. A directory that cannot be listed adds
        // nothing.
        dir.listFiles { _, name ->
            if (name == null) return@listFiles false
            val file = File(dir, name)
            if (file.isDirectory) {
                deepCollectFiles(file, out)
                return@listFiles false
            }
            out.add(file)
            false
        }
    }

    private fun loadAppdataFileEntities() {
        val entities = LoadAppdataFileEntities()
        entities.onFinishCallback = Task.OnFinishListener {
            val list = entities.entities
            onFileEntitiesReady(list)
        }
        entities.start()
    }

    private fun onFileEntitiesReady(entities: List<AppdataFileEntity>) {
        val context = AppContext.context()
        val now = TimeUtils.now()

        val appdataDir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
        val files = ArrayList<File>()
        deepCollectFiles(appdataDir, files)
        val relativePathsToDelete = ArrayList<String>()
        log("Purging AppData files...")

        val parentPath = appdataDir.path
        for (file in files) {
            val path = file.path
            // Every collected file must lie under appdataDir, because the relative path below is
            // cut from that prefix.
            if (!path.startsWith(parentPath)) {
                AppLogger.putString("path", path)
                AppLogger.putString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }

            // The extra character skips the separator, so a file at appdata/landscape/a.jpg gives
            // landscape/a.jpg.
            val relativePath = file.path.substring(appdataDir.path.length + 1)
            var isFileFound = false
            val keptEntities = ArrayList<AppdataFileEntity>()
            for (entity in entities) {
                val entityPath = entity.path()
                // A record matches when either path is a prefix of the other, so the record
                // landscape/abc covers landscape/abc/photo.jpg.
                if (!relativePath.startsWith(entityPath) && !entityPath.startsWith(relativePath)) continue
                val expires = TimeUtils.parseTimestamp(entity.date())
                // A record is expired when now is past its date, or whenever debugPurgeAll is set.
                val expired = when {
                    now <= expires && !this.debugPurgeAll -> false
                    else -> true
                }

                // When only the record path is longer than the file path, the file counts as found
                // but is neither queued nor logged.
                if (relativePath.startsWith(entityPath)) {
                    if (expired) {
                        keptEntities.add(entity)
                        log("$relativePath expired")
                        // A file inside a record's directory queues that directory once, so the
                        // whole folder moves. A record that names the file itself queues just the
                        // file.
                        if (relativePath.startsWith("$entityPath/")) {
                            if (!relativePathsToDelete.contains(entityPath)) {
                                relativePathsToDelete.add(entityPath)
                            }
                        } else {
                            relativePathsToDelete.add(relativePath)
                        }
                    } else {
                        val msDuration = (expires - now).toFloat()
                        // 86400000 ms is one day, so 43200000 ms left logs 0.5 days.
                        val daysLeft = msDuration / 86400000f
                        log("$relativePath expires in $daysLeft days")
                    }
                }
                isFileFound = true
                // The first matching record decides; later records are not checked for this file.
                break
            }
            expiredEntities = keptEntities

            if (!isFileFound) {
                // Files without a record are reported as exceptions and queued for moving, unless
                // already queued.
                if (!relativePathsToDelete.contains(relativePath)) {
                    AppLogger.putString("relativePath", relativePath)
                    AppLogger.putInt("installVersionCode", AppOptions.installVersionCode)
                    AppLogger.logException(Exception("file entity not found"))
                    log("$relativePath file missing in records")
                    relativePathsToDelete.add(relativePath)
                }
            }
        }

        // An empty queue finishes the task without starting a move.
        if (relativePathsToDelete.size == 0) {
            log("No files to purge. Done.")
            done()
            return
        }

        val srcDir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
        val dstDir = File(StorageFiles.root(), AppdataServer.LOCAL_DIR_NAME)
        val task = SafeMoveFilesTask(srcDir, dstDir, relativePathsToDelete.toTypedArray())
        task.onFinishCallback = this.onMoveFiles
        task.start()
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }
}
