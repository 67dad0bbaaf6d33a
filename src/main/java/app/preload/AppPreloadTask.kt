package app.preload

import app.activity.MainWindow
import app.ui.scheme.AppScreen
import app.ui.scheme.BaseScreen
import rs.core.task.DeferredTask
import rs.core.task.Task
import yo.lib.mp.model.YoModel

/**
 * The main window's preload: its screen, and the first location from the device's location when
 * the app may read it, else from the device's internet address.
 */
class AppPreloadTask(private val mainWindow: MainWindow) : WindowPreloadTask(mainWindow) {
    override fun createStage(clientItem: String): BaseScreen = AppScreen(mainWindow, clientItem)

    override fun createDefaultLocationTask(): Task? {
        val locationManager = YoModel.locationManager
        if (locationManager.isGeoLocationAvailable) return createGeoLocationRequest()
        val task = DeferredTask(locationManager.requestIpLocation())
        task.setOnFinishCallbackFun { onFirstLocationKnown(locationManager.ipLocationInfo) }
        return task
    }
}
