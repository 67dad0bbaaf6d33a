/*
 * Finds the landscape factory for an id and falls back to the default landscape id when there is
 * none. It then syncs the landscape info through a sub-task. When that sub-task succeeds, it
 * creates and sets up the landscape and queues the landscape's preload task as a further sub-task.
 * doFinish logs the total load time and disposes the landscape if the whole task was cancelled
 * after setup.
 */
package app.landscape.tasks

import context.LandscapeContext
import platform.Platform
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) :
    AbstractLandscapeLoadTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var landscapeAttached = false

    init {
        this.setName("LandscapeClassLoadTask, landscapeId=" + landscapeId)
    }

    override fun doInit() {
        super.doInit()
        val landscapeRepository = context.landscapeRepository
        var callback = landscapeRepository.findLandscapeFactory(this.landscapeId)
        // An unknown id is logged and replaced by the default id. If the default id has no factory
        // either, doInit throws.
        if (callback == null) {
            severe("landscape not found, id=" + this.landscapeId)
            val weatherModel = YoModel
            this.landscapeId = weatherModel.landscapeManager.defaultLandscapeId
            callback = landscapeRepository.findLandscapeFactory(this.landscapeId)

            if (callback == null) {
                val message = "landscape not found landscapeId=" + this.landscapeId + ", defaultLandscapeId=" + weatherModel.landscapeManager.defaultLandscapeId;
                throw IllegalStateException(message.toString())
            }
        }
        val task = LandscapeInfo(this.landscapeId)
        this.glInfo = task
        val landscapeLoadTask = task.syncToMainInfo()
        landscapeLoadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!landscapeLoadTask.isSuccess()) return
                this@LandscapeClassLoadTask.landscape = callback.invoke() as Landscape
                // If the new landscape or the host is already disposed, setup is skipped.
                // landscapeAttached then stays false, so doFinish neither logs nor disposes
                // anything.
                if (this@LandscapeClassLoadTask.landscape.isDisposed()) return

                if (this@LandscapeClassLoadTask.context.host.isDisposed()) return
                // setUp needs at least one view in the synced info.
                check(!glInfo.getViews().isEmpty())
                this@LandscapeClassLoadTask.landscape.setUp(this@LandscapeClassLoadTask.context, glInfo)
                this@LandscapeClassLoadTask.landscapeAttached = true
                val landscapePreloadTask = landscape.createPreloadTask()

                add(landscapePreloadTask, false)
            }
        }
        this.add(landscapeLoadTask, false)
    }


    /**
     * Logs the load time and disposes the loaded landscape on cancellation
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (landscapeAttached) {
            val tag = this.landscape.getRenderer().name
            val landscapeName = checkNotNull(landscape.info).manifest.name
            // Elapsed milliseconds since startMs, converted to seconds: 2500 ms is logged as 2.5
            // sec.
            val delta = (Platform.currentTimeMs() - this.startMs) / 1000.0f
            log("[$tag] \"$landscapeName\" landscape load time: $delta sec")
        }
        // Only a landscape that was set up is disposed here. A cancelled task that never reached
        // setUp leaves nothing to dispose.
        if (isCancelled() && landscapeAttached) {
            landscape.dispose()
        }
    }


}
