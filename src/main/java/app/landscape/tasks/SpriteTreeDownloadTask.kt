/*
 * Obtains a SpriteTree through a chain of sub-tasks. A ThreadTask on the platform main thread
 * builds a LoadTask. The LoadTask first waits for any pending PurgeManager purge, then downloads
 * and unpacks the zip, and then runs a SpriteTreeDiskLoadTask on the renderer thread against the
 * unpacked files. When LoadTask succeeds, it copies the loaded tree into stage. doRetry rebuilds
 * the main-thread task so a user retry restarts the chain. In beta builds, a static map keyed by
 * zip url tracks running tasks and reports when a second task starts for the same url on the same
 * renderer.
 */
package app.landscape.tasks

import logging.AppLogger
import platform.BuildFlags
import platform.Platform
import rs.core.RsError
import rs.core.event.Signal
import rs.core.file.Directory
import rs.core.file.PurgeManager
import rs.core.file.Storage
import rs.core.formatStackTrace
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

/**
 * Loads SpriteTree:
 * - download zip archive and unpack it
 * - create SpriteTreeDiskLoadTask to load SpriteTree from the unpacked files, set as SpriteTreeLoadTask.stage
 */
class SpriteTreeDownloadTask(val landscape: Landscape, val fileName: String, private val fileVersion : Int, dirUrl: String, dirPath: String) : SpriteTreeLoadTask(landscape.getRenderer()) {

    /**
     * Dispatched when a load task starts.
     */
    val startSignal = Signal()
    private val internalDir: Directory
    private var externalDir: Directory?

    // the task permanently declared as sub-task
    private var mainThreadTask: ThreadTask? = null



    /**
     * Set in beta builds only, at construction and again in doInit. A later duplicate task can
     * then report where this one was created.
     */
    private var creationStack: RuntimeException? = null

    private var stageName: String? = null

    /**
     * Construction must happen on the renderer thread. In beta builds the renderer stage must
     * already exist at this point.
     */
    init {
        this.renderer.thread.assertThread()
        this.internalDir = Directory(Storage.internalDirPath, dirPath)
        val externalDirPath = Storage.externalDirPath
        this.externalDir = if (externalDirPath != null) Directory(externalDirPath, dirPath) else null

        if (BuildFlags.isBeta) {
            // detecting beta error when 2 instances of the task are running on the same file simultaneously
            this.creationStack = RuntimeException()
            val stage7 = renderer.stage
            checkNotNull(stage7)
            stageName = stage7.getName()
        }
        setUserCanRetryAfterError(true)
    }

    /**
     * In beta builds the task leaves runningByUrl. On cancellation the main-thread task is
     * cancelled too if it is still running. The reference is cleared in every case, so doRetry
     * does not see an old task as running.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (BuildFlags.isBeta) {
            synchronized(runningByUrl) { runningByUrl.remove(zipUrl) }
        }
        if (this.isCancelled) {
            val mainThreadTask8 = this.mainThreadTask
            if (mainThreadTask8 != null && mainThreadTask8.isRunning()) {
                log("Before mainThreadTask.cancel()")
                mainThreadTask8.cancel()
            }
        }
        this.mainThreadTask = null
    }

    /**
     * The renderer stage must exist before loading starts. In beta builds this task replaces any
     * earlier map entry for its url, after the earlier task is reported as a duplicate.
     */
    override fun doInit() {
        setName("SpriteTreeDownloadTask(), " + this.zipUrl)
        val stage5 = this.renderer.stage
        checkNotNull(stage5)
        if (BuildFlags.isBeta) {
            // detecting beta error when 2 instances of the task are running on the same zipUrl simultaneously
            this.creationStack = RuntimeException()
            this.stageName = stage5.getName()
            val pending = synchronized(runningByUrl) { runningByUrl.get(zipUrl) }
            // A duplicate is reported only when the pending task's renderer has the same hash code
            // as this one. Tasks on other renderers may load the same url.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                val data = AppLogger
                data.putString("stageName", this.stageName)
                data.putString("zipUrl", this.zipUrl)
                data.putBoolean("pending.finished", pending.isFinished())
                data.putBoolean("pending.cancelled()", pending.isCancelled())
                data.putString("pending.error", pending.getError().toString() + "")
                data.putInt("renderer.hash", renderer.hashCode())
                data.putInt("pending.renderer.hash", pending.renderer.hashCode())
                val creationStack7 = pending.creationStack
                if (creationStack7 != null) {
                    data.putString("pending.stack", formatStackTrace(creationStack7, true))
                }
                data.reportError(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            // The entry is written in beta builds only, and doFinish removes it.
            synchronized(runningByUrl) { runningByUrl.put(zipUrl, this) }
        }
        // The LoadTask is built and run through a ThreadTask on the platform main thread.
        val mainThreadTask2 =
            ThreadTask(Platform.mainThread(), LoadTaskFactory())
        mainThreadTask2.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + this.zipUrl)
        mainThreadTask2.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // When the inner task is cancelled but this one is not, the cancel is passed up so
                // this task also ends as cancelled.
                if (!this@SpriteTreeDownloadTask.isCancelled && mainThreadTask2.isCancelled()) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        this.add(mainThreadTask2)
        this.mainThreadTask = mainThreadTask2
    }


    /**
     * Builds a new main-thread task whose retry flag reaches the zip download as its manual flag.
     * It throws if the previous main-thread task is still running, which would put two loaders on
     * one url.
     */
    override fun doRetry(retry: Boolean) {
        setError(null)
        val mainThreadTask9 = this.mainThreadTask
        if (mainThreadTask9 != null && mainThreadTask9.isRunning()) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val factory = LoadTaskFactory()
        factory.setRetry(retry)
        val mainThreadTask = ThreadTask(Platform.mainThread(), factory)
        mainThreadTask.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + this.zipUrl)
        mainThreadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!this@SpriteTreeDownloadTask.isCancelled && mainThreadTask.isCancelled()) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        this.add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    private val zipUrl: String
        get() {
            return this.zipUrlLazy.value as String
        }

    /**
     * Zip url, with the cache version appended as a query when it is set.
     * Also the key of [runningByUrl].
     */
    private val zipUrlLazy = lazy {
        // For fileName "sky", fileVersion 3 and dirUrl "d", the result is "d/sky_3.zip", or
        // "d/sky_3.zip?5" when cacheVersion is 5. The value is lazy, so setCacheVersion only takes
        // effect if called before the first read of zipUrl (in doInit, or earlier through
        // toString).
        val zipFileName = fileName + "_" + fileVersion + ".zip"
        val result = dirUrl + "/" + zipFileName
        if (cacheVersion != 0) result + "?" + cacheVersion else result
    }

    /**
     * Passed to SpriteTreeDiskLoadTask when the disk load is built after the download. A change
     * made before the download finishes still applies.
     */
    var priority = 2

    private var cacheVersion = 0

    fun setCacheVersion(value: Int) {
        cacheVersion = value
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + this.zipUrl
    }

    /**
     * Builds a new LoadTask each time it is asked, carrying whatever retry flag was set before
     * build.
     */
    private inner class LoadTaskFactory : TaskBuilder {

        private var retry = false

        fun setRetry(value: Boolean) {
            this.retry = value
        }

        override fun build(): Task {
            return LoadTask(this.retry)
        }
    }

    inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var diskLoadTask: ThreadTask? = null

        /**
         * A failed download adds no disk load. The listener only continues the chain on success.
         */
        private val zipDownloadListener: Task.FinishCallback =  object : Task.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                val result = e.task as LandscapeZipDownloadTask
                if (!result.isSuccess()) {
                    return
                }
                val androidStage = this@SpriteTreeDownloadTask.renderer
                // The disk load runs on the renderer's own thread and reads the file named after
                // fileName in the unpack directory. If the renderer is disposed, LoadTask ends
                // with a generic error instead.
                if (!androidStage.isDisposed()) {
                    val stage = androidStage.thread
                    val diskLoadTask =
                        ThreadTask(stage, object : TaskBuilder {
                            override fun build(): Task {
                                val loadTask = SpriteTreeDiskLoadTask(androidStage, result.unpackDir.path + "/" + result.fileName, priority)
                                // The disk load takes the outer task's readiness as it is when the
                                // disk load is built.
                                loadTask.setReady(this@SpriteTreeDownloadTask.isReady())
                                return loadTask
                            }
                        })
                    this@LoadTask.add(diskLoadTask)
                    this@LoadTask.diskLoadTask = diskLoadTask
                    return
                }
                this@LoadTask.errorFinish(RsError("error", "Error"))
            }
        }

        private fun startZipDownload() {
            PurgeManager.register(this)
            val result = LandscapeZipDownloadTask(this@SpriteTreeDownloadTask.landscape, fileName, fileVersion)
            // Only the png and bin named after fileName are requested from the archive; for "sky"
            // these are "sky.png" and "sky.bin".
            val tmp = listOf(fileName + ".png", fileName + ".bin")
            result.setFileNames(tmp)
            result.setManual(this.manual)
            result.onFinishCallback = zipDownloadListener
            this.add(result)
        }

        private fun resumeAfterPurge() {
            this.startZipDownload()
        }

        private fun onPurgeStart(it: TaskEvent) {
            log("waitPurgeTask.onStart()")
        }

        /**
         * Returns the task waiting for the purge, or null when there is nothing to wait for.
         */
        private fun createWaitPurgeTask(): Task? {
            val fileDirManager = PurgeManager
            // A null wait task means no purge is pending, and doInit then starts the download at
            // once.
            val waitPurgeTask = fileDirManager.createWaitTask()
            val task = waitPurgeTask
            if (task == null) {
                return null
            }

            task.onStartSignal.add { e: TaskEvent -> onPurgeStart(e) }

            task.onFinishCallback = object : Task.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    log("waitPurgeTask.onFinish()")
                    // The download starts only after the wait task finishes, and its outcome is
                    // not checked, so the download never overlaps the awaited purge.
                    this@LoadTask.resumeAfterPurge()
                }
            }
            return task
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // On success the tree is taken from the disk task wrapped by diskLoadTask. A null tree
            // despite success is reported, but it does not turn into an error of this task.
            if (this.isSuccess) {
                val diskLoadTask7 = this.diskLoadTask
                checkNotNull(diskLoadTask7)
                val diskLoadTask7SpriteTree = diskLoadTask7.targetTask as SpriteTreeDiskLoadTask
                val spriteTree = diskLoadTask7SpriteTree.stage
                this@SpriteTreeDownloadTask.stage = spriteTree
                if (this@SpriteTreeDownloadTask.stage == null) {
                    val data = AppLogger
                    data.putString("diskLoadTask.error", diskLoadTask7SpriteTree.getError()?.toString())
                    data.putBoolean("diskLoadTask.isSuccess", diskLoadTask7SpriteTree.isSuccess)
                    data.putBoolean("diskLoadTask.isStarted", diskLoadTask7SpriteTree.isStarted)
                    data.reportError(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            this.diskLoadTask = null
        }

        override fun doInit() {
            setName("LoadTask(), fileName=" + this@SpriteTreeDownloadTask.fileName)
            // Either the purge wait or the download becomes the first sub-task. When there is a
            // purge wait, the download is added later from its finish callback.
            val task = createWaitPurgeTask()
            if (task != null) {
                this.add(task)
            } else {
                this.startZipDownload()
            }
        }

        override fun doStart() {
            super.doStart()
            // startSignal fires once per LoadTask start, so once for the first run and again for
            // each retry.
            this@SpriteTreeDownloadTask.startSignal.dispatch(null)
        }
    }

    companion object {
        /**
         * Running tasks by zip url, used to detect parallel loads of the same file in beta builds.
         */
        private val runningByUrl = HashMap<String, SpriteTreeDownloadTask>()
    }
}
