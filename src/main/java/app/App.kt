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
        val loadTask = YoModel.loadTask
        loadTask.onFinishSignal.add { _: Any? -> asyncResources.setReady() }
        loadTask.start()
    }

    companion object {
        val asyncResources = AsyncResources()
    }
}
