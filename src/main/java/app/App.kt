package app

import android.app.Application
import app.migration.MigrationController
import app.scene.VillageLandscape
import app.town.TownLandscape
import americanaland.AmericanaLandscape
import billingservice.BillingService
import billingservice.BillingServiceFactory
import core.AppContext
import context.LandscapeRepository
import core.AsyncResources
import rs.core.file.PurgeManager
import rs.core.task.CompositeTask
import rs.core.thread.ThreadController
import rs.core.thread.Threads
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.billing.BillingController

/**
 * The Application: it sets the main thread's controller and the context before any activity, loads
 * the model and, after an upgrade, runs the upgrade steps; activities wait for [asyncResources].
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.setContext(this)
        Threads.mainThreadController = ThreadController.forMainLooper()
        // The landscape classes built into the app, each under its landscape's id.
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { VillageLandscape() }
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE2) { VillageLandscape() }
        LandscapeRepository.register(NativeLandscapeIds.TOWN) { TownLandscape() }
        LandscapeRepository.register(NativeLandscapeIds.AMERICANA) { AmericanaLandscape() }
        // The model is loaded once a process; an Application made again in the same process finds it
        // loaded.
        val loadTask = YoModel.loadTask
        if (loadTask.isFinished) {
            asyncResources.setReady()
            return
        }
        loadTask.onFinishSignal.add { _: Any? ->
            startBilling()
            migrate()
        }
        if (!loadTask.isStarted) loadTask.start()
    }

    /**
     * Billing runs for the life of the app, on the store's service.
     */
    private fun startBilling() {
        YoModel.remoteConfig.setDefaults(YoModelHelper.getRemoteConfigDefaultsXmlLocator())
        if (YoModel.billingServiceFactory == null) {
            YoModel.billingServiceFactory = BillingServiceFactory { id -> BillingService(id) }
        }
        billingController.start()
    }

    /**
     * After an upgrade, the upgrade steps run before any activity shows its content. Expired
     * appdata files are purged at every start, once the running loads have finished.
     */
    internal fun migrate() {
        PurgeManager.runPurge(PurgeAppdataFilesTask())
        if (!AppOptions.isUpgraded()) {
            asyncResources.setReady()
            return
        }
        val steps = CompositeTask()
        steps.name = "App.migration"
        MigrationController().addTasks(steps)
        steps.onFinishSignal.add { _: Any? ->
            // Stores the current version, so the steps are not run again.
            YoModel.options.save()
            asyncResources.setReady()
        }
        steps.start()
    }

    companion object {
        val asyncResources = AsyncResources()

        val billingController = BillingController()
    }
}
