package app

import android.app.Application
import core.AppContext
import core.AsyncResources
import rs.core.thread.ThreadController
import rs.core.thread.Threads
import yo.lib.mp.model.YoModel

/**
 * The Application: it sets the main thread's controller and the context before any activity, and
 * loads the model; activities wait for [asyncResources].
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.setContext(this)
        Threads.mainThreadController = ThreadController.forMainLooper()
        // The model is loaded once a process; an Application made again in the same process finds it
        // loaded.
        val loadTask = YoModel.loadTask
        if (loadTask.isFinished) {
            asyncResources.setReady()
            return
        }
        loadTask.onFinishSignal.add { _: Any? -> asyncResources.setReady() }
        if (!loadTask.isStarted) loadTask.start()
    }

    companion object {
        val asyncResources = AsyncResources()
    }
}
