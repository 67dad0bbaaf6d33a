package app.ui.scheme

import app.activity.MainWindow
import app.preload.WindowPreloadTask
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.core.YoStage

/**
 * The main window's screen: its stage is drawn by the window's GL renderer.
 */
class AppScreen(window: MainWindow, clientItem: String) : BaseScreen(window, clientItem) {
    override val pixiStage: Renderer = window.pixiRenderer

    init {
        settingsModel.dataModel = pixiStage.location
        YoStage(pixiStage)
    }

    /**
     * The landscape and HUD are on the stage now, so the wait screen goes.
     */
    override fun onPreload(preloadTask: WindowPreloadTask) {
        waitScreenController.hide()
    }

    override fun onDispose() {
        stage.dispose()
    }
}
