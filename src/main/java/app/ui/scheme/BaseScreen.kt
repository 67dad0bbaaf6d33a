/*
 * Drives the top-level screen. preload picks a tablet or phone MainScreen from the feature
 * toggles, places it at the bottom of the stage, and subscribes to stage size and moment changes;
 * dispose removes those subscriptions. Subclasses supply the Renderer, whose stage and thread
 * every other accessor reads, plus the onPreload and onDispose hooks. start needs the settings
 * location to have an id; it loads weather and, when profiling is on, keeps reloading the forecast
 * on the renderer thread. The screen field can only be used after preload has assigned it.
 */
package app.ui.scheme

import platform.BuildFlags
import platform.Platform
import features.FeatureToggles
import yo.lib.mp.window.YoWindow as AppWindow
import app.preload.NativeUi
import app.preload.SettingsModel
import app.preload.WindowPreloadTask
import app.tablet.AppPhoneScreen
import app.tablet.TabletScreenController as AppTabletScreenController
import app.tablet.MainScreen
import app.tablet.TabletScreenController
import app.wait.WaitScreenController
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.core.time.Moment
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.StageEvent
import yo.lib.mp.gl.core.YoStage

/**
 * Top screen controller. Selects the top-level screen for the device type.
 */
abstract class BaseScreen(
    val window: AppWindow,
    private val clientItem: String
) {
    /**
     * Assigned only in preload; updateStageSize reads it, so any size update before preload would
     * hit an uninitialized lateinit.
     */
    lateinit var screen: MainScreen
    lateinit var waitScreenController: WaitScreenController

    /**
     * Marks the running profiling reload loop. The scheduled runnable continues only while it is
     * still the value stored here, so clearing this in dispose ends the loop at its next tick.
     */
    private var startRunnable: Runnable? = null

    /**
     * Set in preload just before the listeners are added. dispose checks it so that it removes
     * listeners only when they were added.
     */
    var isStarted: Boolean = false
        private set
    val eventDispatcher = Signal()
    val settingsModel = SettingsModel(clientItem)
    private val panelController = PanelController()

    fun getPanelController(): PanelController = panelController
    /**
     * Resizes the screen whenever the stage reports a size change; preload adds it and dispose
     * removes it.
     */
    private val refreshListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            this@BaseScreen.updateStageSize()
        }
    }

    val nativeUi: NativeUi
        get() = window.nativeUi

    val displayMode: Int
        get() = window.displayMode

    fun start() {
        Platform.instance().check()
        val location = settingsModel.getLocation()
        // A location without an id cannot load weather, so start fails at once and reports the
        // disposing state to help tell a late call from an early one.
        if (location.getId() == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + this.isDisposing)
        }
        val controller = location.weather
        controller.load(true, 0L, true)
        // The null check stops a second start call from launching a parallel reload loop.
        if (AppWindow.profileEnabled && startRunnable == null) {
            // Reloads the forecast every 5 seconds.
            val t: Runnable = object : Runnable {
                override fun run() {
                    // A stale runnable, left behind after dispose or a restart, stops here instead
                    // of rescheduling.
                    if (startRunnable !== this) return
                    val model = controller.forecast
                    val task = model.createLoadTask(true, 0L, true)
                    task.start()
                    // Reschedules itself on the renderer thread, so the forecast reloads every
                    // 5000 ms until startRunnable is replaced or cleared.
                    thread.schedule({ this.run() }, 5000L)
                }
            }
            startRunnable = t
            t.run()
        }
    }

    fun preload(preloadTask: WindowPreloadTask) {
        screen = if (FeatureToggles.isTablet()) {
            AppTabletScreenController(this)
        } else if (FeatureToggles.isPhone()) {
            AppPhoneScreen(this)
        } else {
            TabletScreenController(this)
        }
        // Index 0 puts the screen beneath every other stage child.
        this.stage.addChildAt(screen, 0)
        // Set before screen.preload so that dispose will still remove the listeners if anything
        // after this point registers them.
        isStarted = true
        screen.preload(preloadTask)
        this.onPreload(preloadTask)
        // Sizes the screen for the current stage size before the resize listener is added.
        updateStageSize()
        this.stage.sizeChangedEvent.add(refreshListener)
        window.momentController.moment.onChange.add(::onMomentChange)

        // Pushes the current moment's timestamp into the texture cache so it matches before the
        // first moment change arrives.
        syncStageTime()
    }

    fun dispose() {
        // onDispose runs even when preload never ran. startRunnable is cleared in every case,
        // which stops the profiling loop.
        this.onDispose()
        startRunnable = null
        if (!isStarted) {
            return
        }
        this.stage.sizeChangedEvent.remove(refreshListener)
        window.momentController.moment.onChange.remove(::onMomentChange)
    }

    protected fun onStageEvent(e: StageEvent) {
    }

    protected abstract fun onPreload(preloadTask: WindowPreloadTask)

    abstract val pixiStage: Renderer

    protected abstract fun onDispose()

    val stageNode: YoStage
        get() = this.stage

    val thread: ThreadController
        get() = this.pixiStage.thread
    val isDisposing: Boolean
        get() = this.thread.isDisposed()

    private fun updateStageSize() {
        val widthScreen = this.stage.width
        val heightScreen = this.stage.height
        // With useWidthAsHeight set, an 800x600 stage gives the screen 800x800; otherwise it gets
        // 800x600.
        val t = if (BuildFlags.useWidthAsHeight) widthScreen else heightScreen
        screen.setSize(widthScreen, t)
        screen.validate()
    }

    private fun onMomentChange(e: Moment) {
        syncStageTime()
    }

    /**
     * Copies the window moment's timestamp into the item cache of the stage's texture cache,
     * keeping it in step with the displayed moment.
     */
    private fun syncStageTime() {
        val moment = window.momentController.moment
        val stage = this.stage
        val cache = stage.textureCache
        val itemCache = cache.items()
        itemCache.setTime(moment.timestamp())
    }

    val stage: YoStage
        get() {
            val stage = this.pixiStage.stage
            return stage as YoStage
        }

    /**
     * Runs the onStageEvent hook first, then broadcasts the same event to eventDispatcher
     * listeners.
     */
    protected fun dispatchEvent(e: StageEvent) {
        this.onStageEvent(e)
        eventDispatcher.dispatch(e)
    }
}
