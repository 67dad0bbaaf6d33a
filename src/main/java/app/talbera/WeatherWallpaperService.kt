package app.talbera

import android.view.SurfaceHolder
import androidpixi.AndroidPixiRenderer
import context.LandscapeContext
import rs.core.log
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper: each engine draws the landscape of the home location on a GL view of its own
 * into the wallpaper surface, and draws only while the wallpaper is visible.
 */
class WeatherWallpaperService : TalbeRaService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    /**
     * Sets up its GL view's renderer; once the GL surface exists it builds, on the GL thread, the
     * stage with a landscape nest and opens the landscape in it.
     */
    inner class WallpaperEngine : TalbeRaEngine() {
        lateinit var glThreadController: GlThreadController
            private set
        lateinit var renderer: AndroidPixiRenderer
            private set

        /**
         * Set on the GL thread once the surface exists.
         */
        @Volatile
        var stage: YoStage? = null
            private set

        @Volatile
        var nest: LandscapeNest? = null
            private set

        private var landscapeContext: LandscapeContext? = null

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setContextVersion(2)
            setPreserveContext(true)
            glThreadController = GlThreadController(glSurfaceView)
            glThreadController.name = "wallpaperGl"
            renderer = AndroidPixiRenderer(glThreadController)
            renderer.name = "Wallpaper"
            renderer.onSurfaceCreated.addOnce { _: Any? -> createStage() }
            setRenderer2(renderer)
        }

        private fun createStage() {
            glThreadController.checkThread()
            val stage = YoStage(renderer)
            val context = LandscapeContext(renderer, renderer.dispatcher)
            val nest = LandscapeNest(context)
            stage.addChild(nest)
            landscapeContext = context
            this.stage = stage
            this.nest = nest
            OpenLandscapeTask(nest, findLandscapeId()).start()
            // Shown before the surface existed: draw at once.
            if (isVisible) {
                renderer.setEnabled(true)
                nest.start()
            }
        }

        /**
         * The landscape chosen for the home location.
         */
        private fun findLandscapeId(): String {
            val landscapeManager = YoModel.landscapeManager
            return landscapeManager.resolveLandscapeId(landscapeManager.findLandscapeIdForLocationId(HOME))
        }

        override fun onShown() {
            log("WeatherWallpaperService.onShown()")
            glThreadController.post {
                renderer.setEnabled(true)
                nest?.start()
            }
        }

        override fun onHidden() {
            log("WeatherWallpaperService.onHidden()")
            glThreadController.post {
                nest?.stop()
                renderer.setEnabled(false)
            }
        }

        override fun onDestroy() {
            // Queued before the GL view's thread stops, which still runs what was queued.
            glThreadController.post {
                stage?.dispose()
                landscapeContext?.dispose()
                renderer.dispose()
            }
            super.onDestroy()
        }
    }

    private companion object {
        const val HOME = "#home"
    }
}
