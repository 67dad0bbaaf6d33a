/*
 * Loads a bitmap texture from a server file. A worker-thread task first runs any pending file task
 * and then downloads the file, and only after that is a bitmap load from the downloaded path added
 * to the same composite loadTask. Two finish listeners hand control back: the download's listener
 * stores bitmapPath, and the thread task's listener, which fires after it, appends the bitmap load
 * that reads that path. loadTask is shared state that cancel clears, and its finish callback turns
 * an uncancelled error into this task's error. On success the texture gets a factory that can
 * rebuild this same task later.
 */
package app.landscape

import platform.Platform
import rs.core.file.FileDownloadTask
import rs.core.file.FileManager
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.lib.mp.pixi.BitmapTexture
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.pixi.TextureTaskFactory
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Task to load a BitmapTexture by downloading a bitmap into a file and loading the texture from the file.
 */
class AppdataTextureTask(
    private val renderer: Renderer,
    private val serverPath: String,
    private val fileVersion: Long
) : TextureTask() {

    /**
     * The composite load in progress, or null when none is running, after it finishes or after a
     * cancel.
     */
    private var loadTask: CompositeTask? = null
    private lateinit var bitmapPath: String

    init {
        // Lets a failed load be retried, and doRetry then builds a fresh loadTask from the start.
        isUserCanRetryAfterError = true
    }

    /**
     * Recreates an equivalent load for an existing texture. onBitmapLoaded attaches one to each
     * loaded texture, carrying the flags of the task that loaded it.
     */
    class AppdataTextureTaskFactory(
        private val texture: BitmapTexture,
        private var renderer: Renderer,
        private val serverPath: String,
        private val fileVersion: Long,
        private val zOrder: Int
    ) : TextureTask.Factory() {
        override fun create(): TextureTask {
            val task = AppdataTextureTask(renderer, serverPath, fileVersion)
            task.texture = texture
            task.setFlags(zOrder)
            return task
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(isRepeat: Boolean) {
        startLoadTask()
    }

    override fun doCancel() {
        val task = loadTask ?: return
        if (task.isRunning) task.cancel()
        loadTask = null
    }

    /**
     * Called from both doInit and doRetry, so each attempt starts a new composite and replaces the
     * loadTask reference.
     */
    private fun startLoadTask() {
        val task = CompositeTask()
        loadTask = task
        task.name = "AppdataTextureDownloadTask.loadTask"
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cleared before the error is reported, so a later doCancel finds nothing to
                // cancel.
                loadTask = null
                val error = task.error
                log("loadTask.error=${task.error}, serverPath=$serverPath, isCancelled=${task.isCancelled}" )
                if (!task.isCancelled && error != null) {
                    errorFinish(error)
                }
            }
        }
        // The file is downloaded on a worker thread, after the pending file task if there is one
        val downloadTask = ThreadTask(Platform.getWorkerThread(), object : TaskBuilder {
            override fun build(): Task {
                val chain = CompositeTask()
                chain.name = "AppdataTextureDownloadTask.c"
                val lastDownloadTask = FileManager.getPendingTask()
                if (lastDownloadTask != null) {
                    chain.add(lastDownloadTask, false, "successive")
                }
                chain.add(createDownloadTask(), false, "successive")
                return chain
            }
        })
        // Runs after the download's own listener has stored bitmapPath, so createBitmapLoadTask
        // can read it; if the chain failed, no bitmap load is added.
        downloadTask.onFinishCallback = ThreadTaskFinishListener(downloadTask, this)
        task.add(downloadTask)

        // Registered with this task through add before it is started.
        add(task)
        task.start()
    }

    private fun createDownloadTask(): FileDownloadTask {
        val downloadTask = AppdataFileDownloadTask(serverPath, fileVersion)
        downloadTask.onFinishCallback = DownloadFinishListener(downloadTask, this)
        return downloadTask
    }

    private fun storeResultPath(downloadTask: FileDownloadTask) {
        // Throws if a successful download reports no result file.
        bitmapPath = checkNotNull(downloadTask.getResultFile()).getPath()
    }

    private fun createBitmapLoadTask() {
        val task = TextureTaskFactory.createBitmapTextureLoadTask(renderer, bitmapPath, texture)
        task.setFlags(getFlags())
        task.setOnFinishCallbackFun { e: TaskEvent -> onBitmapLoaded(e) }
        // Requires loadTask to still be set, which is not the case once the load was cancelled or
        // has finished.
        checkNotNull(loadTask).add(task)
    }

    private fun onBitmapLoaded(e: TaskEvent) {
        val task = e.getTask() as MpBitmapTextureLoadTask
        log("task.isSuccess=${task.isSuccess()}, task.error=${task.getError()}")
        if (task.isSuccess()) {
            val atex = task.requireTexture()
            // The flags are passed as the zOrder argument, which create() hands back to setFlags
            // on the new task.
            atex.setTaskFactory(AppdataTextureTaskFactory(atex, renderer, serverPath, fileVersion, getFlags()))
            texture = atex
        }
    }

    private class ThreadTaskFinishListener(
        private val task: ThreadTask,
        private val parent: AppdataTextureTask
    ) : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (task.isSuccess()) parent.createBitmapLoadTask()
        }
    }

    private class DownloadFinishListener(
        private val task: FileDownloadTask,
        private val parent: AppdataTextureTask
    ) : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (task.isSuccess()) parent.storeResultPath(task)
        }
    }
}
