package app.activity

import android.app.AlertDialog
import android.content.Context
import dialog.MessageDialog
import platform.Platform
import androidpixi.AndroidPixiRenderer
import app.preload.NativeUi
import app.talbera.GlThreadController
import app.tablet.screenSettings
import app.tutorial.EasterEggTutorial
import app.tutorial.TutorialHost
import banner.BannerWindowBinder
import android.opengl.GLSurfaceView
import rs.core.log
import sound.SoundManager
import yo.core.options.AppOptions
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.window.DialogHelper
import yo.lib.mp.window.YoWindow

/**
 * The app's main window: its GL thread is the GL view's, and its renderer is the view's.
 */
class MainWindow(private val context: Context, val glSurfaceView: GLSurfaceView) : YoWindow("main") {
    val pixiRenderer: AndroidPixiRenderer

    init {
        glThreadController = GlThreadController(glSurfaceView)
        pixiRenderer = AndroidPixiRenderer(glThreadController)
        pixiRenderer.name = "MainWindow"
        nativeUi = NativeUi()
        soundManager = SoundManager()
        landscapeTag = "main"
    }

    /**
     * The heights of the system bars over the top and the bottom of the GL view, in pixels.
     */
    private var systemInsets = intArrayOf(0, 0)

    /**
     * The view got the system bars' insets: the screen's HUD keeps clear of them, now or once it
     * is built.
     */
    fun setSystemInsets(top: Int, bottom: Int) {
        systemInsets = intArrayOf(top, bottom)
        glThreadController.post { applySystemInsets() }
    }

    private fun applySystemInsets() {
        if (!preloaded) return
        glView.screenSettings.topInset = systemInsets[0].toFloat()
        glView.screenSettings.bottomInset = systemInsets[1]
    }

    override fun onFirstLocationMissing() {
        log("MainWindow.onFirstLocationMissing()")
    }

    /**
     * The window's one banner; the binder passes it the window's state from the preload on.
     */
    private val banner = BannerController()
    private val bannerBinder by lazy { BannerWindowBinder(this) }

    override fun onPreloadReady() {
        log("MainWindow.onPreloadReady()")
        bannerBinder.start()
    }

    override fun onDisposeHook() = bannerBinder.dispose()

    /**
     * Loads the shown location's weather anew.
     */
    override fun onRequestUpdate() {
        renderer.location.weather.load(true, 0L, true)
    }

    override fun createBannerController(): BannerController = banner

    override fun createLocationHelper(): TutorialHost = TutorialHost(this)

    override fun onNativeUiAction(action: NativeUi.Action) {
        log("MainWindow.onNativeUiAction(), $action")
    }

    override fun createNativePopupAdController(): NativePopupAdController = NativePopupAdController()

    /**
     * Shows the window's message dialogs as Android dialogs over the activity.
     */
    override fun createDialogHelper(): DialogHelper = object : DialogHelper() {
        override fun present(dialog: MessageDialog) {
            Platform.mainThread().post {
                AlertDialog.Builder(context)
                    .setTitle(dialog.title)
                    .setMessage(dialog.text)
                    .setPositiveButton(dialog.buttonText ?: context.getString(android.R.string.ok)) { _, _ -> dialog.close(true) }
                    .setOnCancelListener { dialog.close(false) }
                    .show()
            }
        }
    }

    /**
     * The screen is built over the loaded landscape: its location's weather starts loading, the
     * hint to tap the temperature shows until it is done, and the egg hunt's welcome waits for
     * the hunt.
     */
    override fun onContentReady() {
        log("MainWindow.onContentReady()")
        applySystemInsets()
        glView.start()
        if (!AppOptions.isInspectorTutorialDone()) timeHelper.start()
        glView.screen.getEggHunt().onChange.add(eggHuntListener)
        eggHuntListener(null)
    }

    private var eggHuntWelcomed = false

    /**
     * Welcomes to the shown landscape's egg hunt, once, when it is on and its welcome not seen.
     */
    private val eggHuntListener: (Any?) -> Unit = {
        val eggHunt = glView.screen.getEggHunt()
        if (!eggHuntWelcomed && eggHunt.isEnabled && !eggHunt.progress.isWelcomeSeen()) {
            eggHuntWelcomed = true
            Platform.mainThread().post { locationHelper.start(EasterEggTutorial(locationHelper)) }
        }
    }

    override fun onSessionReady() = log("MainWindow.onSessionReady()")

    override fun onPaused() {}

    override fun onResumed() {}

    override fun onContentStart() {}

    override fun onContentStop() {}

    override val isBackgroundAllowed: Boolean = false
}
