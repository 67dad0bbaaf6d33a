/*
 * Runs one weather landscape window across the platform main thread and a GL thread. It tracks
 * start/stop and pause/resume from the host, finishes setup once the preload task ends, and then
 * keeps the shown location and landscape in step with the YoModel location and landscape managers.
 * Work that touches glView or the renderer is posted to glThreadController, while model writes and
 * native UI stay on Platform.mainThread(), and most posted blocks recheck disposed or isDisposing
 * because the window can be torn down before they run. onPreloadFinish must come first and posts
 * afterPreload, which sets preloaded; until then many methods return early or throw "still
 * preloading". Pause requests are summed in pauseCount and reach the screen's pause controller
 * only once preloaded.
 */
package yo.lib.mp.window

import app.tutorial.PageHelper
import app.tutorial.TutorialHost
import app.tutorial.TutorialInspectorTouchController
import app.tutorial.WeatherHelper
import app.preload.NativeUi
import app.preload.WindowPreloadTask
import app.ui.scheme.BaseScreen
import debug.Diagnostics
import game.GameTile
import game.WeatherTile
import kotlin.math.abs
import logging.AppLogger
import menu.Hud
import platform.BuildFlags
import platform.Command
import platform.Platform
import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.TextureAtlas
import sensor.AccelerometerController
import sound.SoundManager
import threading.assertMainThread
import time.TimeUtils
import yo.core.location.LocationDelta
import app.geolocation.LocationInfoCache
import yo.core.location.LocationKeys
import yo.core.location.LocationManagerDelta
import yo.core.options.AppOptions
import yo.core.options.SessionOptions
import yo.lib.mp.gl.landscape.core.LandscapeSwitchEvent
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * Subclasses supply the platform pieces through the abstract hooks at the end; the base class
 * calls them at fixed points, for example onSessionReady after preload and again whenever an
 * organizer result or binding choice is applied.
 */
abstract class YoWindow(val clientItem: String) {

    /**
     * handleBackPressed posts a back action to the editor in EDIT_LANDSCAPE and only leaves pan
     * mode in REGULAR.
     */
    enum class Mode {
        REGULAR, EDIT_LANDSCAPE
    }

    @JvmField
    val locationEvent = Signal()

    @JvmField
    val landscapeEvent = Signal()

    /**
     * Dispatches when Landscape View and other content loads and is ready to used
     */
    @JvmField
    val preloadEvent = Signal()

    @JvmField
    val pageEvent = Signal()

    @JvmField
    val startEvent = Signal()

    @JvmField
    val stopEvent = Signal()

    @JvmField
    val resumeEvent = Signal()

    @JvmField
    val pauseEvent = Signal()

    /**
     * Dispatched by the mode setter on the GL thread, and only when the mode really changes.
     */
    val stateEvent = Signal()

    @JvmField
    val shakeEvent = Signal()

    @JvmField
    val nativeWindowOpenEvent = Signal()

    @JvmField
    val nativeWindowCloseEvent = Signal()

    @JvmField
    val resetEvent = Signal()

    /**
     * Dispatched on the GL thread, only for setSize calls made after openWindow.
     */
    @JvmField
    val sizeEvent = Signal()

    @JvmField
    val sensorChangeEvent = Signal()

    /**
     * Dispatched on the main thread by the sensorsEnabled setter, which updateWeatherState drives
     * from the current clouds value.
     */
    @JvmField
    val sensorsEnabledEvent = Signal()

    var contentMode = 1

    /**
     * How the screen shows its HUD: 0 the regular HUD, 2 the reduced one.
     */
    var displayMode = 0

    /**
     * Must be set on the GL thread, since checkThread guards it; setting the same value again
     * dispatches nothing.
     */
    var mode: Mode = Mode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) {
                return
            }
            field = value
            stateEvent.dispatch()
        }

    /**
     * Both flags start true, so the window counts as stopped and paused until the host calls
     * onStart and resume.
     */
    var stopped = true
        private set
    var paused = true
        private set

    /**
     * Each helper is built on first use, so the subclass factories behind locationHelper and
     * dialogHelper run after construction has finished and not from this constructor.
     */
    val weatherHelper: WeatherHelper by lazy { WeatherHelper(this) }
    val timeHelper: TutorialInspectorTouchController by lazy { TutorialInspectorTouchController(this) }
    val pageHelper: PageHelper by lazy { PageHelper(this) }
    val locationHelper: TutorialHost by lazy { createLocationHelper() }
    val dialogHelper: DialogHelper by lazy { createDialogHelper() }

    /**
     * Pause requests counter, the window starts paused
     */
    private var pauseCount = 1

    /**
     * paused is still true while this runs, so polling cannot start here directly; it starts later
     * through resume or through the onLoaded callback if the window has been resumed by the time
     * the location manager loads.
     */
    init {
        val model = YoModel
        if (model.locationManager.isLoaded) {
            if (!paused) {
                enableLocationPolling()
            }
        } else {
            model.locationManager.onLoaded.add {
                if (!paused) {
                    enableLocationPolling()
                }
            }
        }
    }

    /**
     * Any options change re-evaluates the accelerometer; it is registered in onPreloadFinish,
     * after accelerometerController exists, and removed in dispose.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAccelerometer()
        }
    }

    /**
     * Attached to renderer.location.onChange in afterPreload and removed in dispose; the delta is
     * cast to LocationDelta, so another delta type would throw here.
     */
    private val locationListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (disposed) {
                return
            }
            val delta = value.delta as LocationDelta
            // The new place's weather loads as at the start, from the cache while it is fresh.
            if (delta.switched) renderer.location.weather.load(false, 0L, true)
            // For the landscape only country or region changes matter, and none while a location
            // selection is in progress.
            if ((delta.countryChanged || delta.regionChanged) && locationTask == null) {
                // updateLandscapeState asserts the main thread, so the call is posted there and
                // checks disposed again because the window may be disposed before the post runs.
                Platform.mainThread().post {
                    if (disposed) return@post
                    updateLandscapeState(false)
                }
            }
        }
    }

    /**
     * Attached to momentModel.onChange, so every moment change recomputes the cloud-based sensor
     * state.
     */
    private val landscapeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateWeatherState()
        }
    }

    /**
     * Added to the wait screen HUD by registerReadyListener; each HUD state change schedules a
     * pageEvent.
     */
    private val readyListener = object : Hud.Listener {
        override fun onStateChange(value: Boolean) {
            scheduleReadyNotify()
        }
    }

    /**
     * One stored lambda instance, so has and remove on onSwitch look for the same reference that
     * add registered; a freshly written lambda would be a different object.
     */
    private val randomSwitchAction: () -> Unit = { onRandomLandscapeChange() }

    /**
     * Finish callback for every SelectLocationTask started by atomicSelectLocation.
     */
    private val selectTaskListener = object : Task.FinishCallback {
        private fun applyLocation(locationId: String) {
            val locationManager = YoModel.locationManager
            // The second argument is true only for the "#home" id.
            locationManager.setLocation(locationId, "#home" == locationId)
            locationManager.save()
        }

        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            // locationTask is cleared only when it is still this task, since atomicSelectLocation
            // may already have replaced it with a newer one that must stay tracked.
            if (task == locationTask) {
                locationTask = null
            }
            // A cancelled or failed selection leaves the stored location as it was.
            if (task.isCancelled) {
                return
            }
            if (task.error != null) {
                return
            }

            glThreadController.ticker.invalidate()
            // The id is normalized on the calling thread, while the model write and save are
            // posted to the main thread.
            val locationId: String = LocationKeys.normalizeId(task.locationId)
            Platform.mainThread().post { applyLocation(locationId) }
        }
    }

    /**
     * Shakes are only logged; the listener is attached in onPreloadFinish and removed in dispose.
     */
    private val shakeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onShake()")
        }
    }

    /**
     * True between startContent and stopContent; both throw when called in the wrong state, so
     * this flag prevents double starts or stops.
     */
    private var contentStarted = false
    /**
     * Set by onScreenOff and cleared by onScreenOn; while set, afterPreload skips goLiveIfPending.
     */
    private var screenOff = false
    var disposed = false
        private set
    /**
     * onPreloadFinish and afterPreload both require this to be non-null; afterPreload disposes it
     * and sets it back to null.
     */
    var preloadTask: WindowPreloadTask? = null
    var windowOpened = false
        private set
    lateinit var glThreadController: ThreadController
    /**
     * The landscape open currently in flight; its finish callback disposes it and clears this
     * field, and updateLandscapeOnGl treats its landscapeId as the current landscape.
     */
    var openLandscapeTask: OpenLandscapeTask? = null
    /**
     * The location selection in flight; while it is set, updateLandscapeOnGl makes no landscape
     * change and the location listener ignores country and region changes.
     */
    protected var locationTask: SelectLocationTask? = null
    lateinit var stage: TextureAtlas
    lateinit var nativeUi: NativeUi
    lateinit var editLandscapeController: EditLandscapeController
    private var diagnostics: Diagnostics? = null
    lateinit var accelerometerController: AccelerometerController
    var nativePopupAdController: NativePopupAdController? = null
    lateinit var gameController: GameController
    /**
     * The WeatherTile cached by enterLandscapeActionGame; it is disposed and dropped on every
     * landscape switch and on dispose, so the next call builds a new one.
     */
    private var pixiView: WeatherTile? = null
    /**
     * Raised by beforeNativeWindowOpen, lowered by afterNativeWindowClosed and set directly by
     * requestPause; isNativeWindowOpen is true while it is above 0.
     */
    var nativeWindowCounter = 0
        private set
    var width = 0
        private set
    var height = 0
        private set

    /**
     * Set when the moment should go live on the next resume or screen on
     */
    private var goLivePending = false

    /**
     * Dispatches sensorsEnabledEvent only on a real change, for example two "fair" readings in a
     * row give a single dispatch.
     */
    var sensorsEnabled = false
        set(value) {
            if (field == value) return
            field = value
            sensorsEnabledEvent.dispatch()
        }

    lateinit var landscapeTag: String

    @JvmField
    var savedState: SavedState? = null

    lateinit var glView: BaseScreen
    lateinit var soundManager: SoundManager
    var nativeWindowRequested = false
    var created = false
        private set
    var preloaded = false
        private set
    var contentReady = false

    val isNativeWindowOpen: Boolean
        get() = nativeWindowCounter > 0

    /**
     * Reads glView, so using it before glView is assigned throws for an uninitialized lateinit.
     */
    val renderer
        get() = glView.pixiStage

    val momentController: MomentController
        get() = renderer.momentController

    /**
     * Each read of this property calls createBannerController again.
     */
    val bannerController: BannerController
        get() = createBannerController()

    /**
     * Sensors are on only for the cloud values "partlyCloudy", "fair" and "mostlyCloudy"; any
     * other value turns them off. The flag is read on the calling thread and applied on the main
     * thread, where the sensorsEnabled setter fires its event.
     */
    fun updateWeatherState() {
        // Returns once the GL thread is disposing, so the renderer is not read during teardown.
        if (glThreadController.isDisposing) return
        val value: String = renderer.momentModel.weather.current.clouds.value
        val sensorsOn = value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
        Platform.mainThread().post { setSensorState(sensorsOn) }
    }

    private fun setSensorState(sensorsOn: Boolean) {
        sensorsEnabled = sensorsOn
    }

    /**
     * pageEvent is sent through postLater instead of directly from the HUD callback, and is
     * skipped when the window has been disposed by then.
     */
    private fun scheduleReadyNotify() {
        Platform.mainThread().postLater {
            if (disposed) {
                return@postLater
            }
            pageEvent.dispatch()
        }
    }

    private fun onRandomLandscapeChange() {
        log("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLandscapeState(false)
    }

    /**
     * Only location, region, home or binding changes trigger an update, and those pass
     * skipUseHourTransition as true.
     */
    private fun onLocationManagerChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (!delta.isLocationChanged() && !delta.isRegionChanged() && !delta.isHomeChanged() && !delta.isBindingChanged()) {
            return
        }
        updateLandscapeState(true)
    }

    private fun onLandscapeManagerChange() {
        log("onLandscapeManagerChange()")
        updateLandscapeState(false)
    }

    /**
     * Drops the cached WeatherTile so it is not reused on the newly opened landscape.
     */
    private fun onLandscapeSwitch(event: LandscapeSwitchEvent) {
        pixiView?.dispose()
        pixiView = null
    }

    /**
     * Handles what the landscape organizer returns. Code 14 posts a surprise action to the GL
     * thread and returns without touching bindings. Codes 15 and 16 forward a native UI action and
     * then fall through. Codes 17 to 19 open an edit page that reopens the organizer when done;
     * they return if the editor is already running and otherwise fall through to the binding logic
     * below.
     */
    private fun applyOrganizerResult(result: LandscapeOrganizerResult) {
        val model = YoModel
        val landscapeManager: LandscapeManager = model.landscapeManager
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (glThreadController.isDisposing) {
                        return@post
                    }
                    glView.screen.landscape.handleAction(result.surpriseId)
                }
                return
            }

            15 -> {
                onNativeUiAction(NativeUi.Action.Menu)
            }

            16 -> onNativeUiAction(NativeUi.Action.Options)

            17 -> {
                val editController = editLandscapeController
                if (editController.isRunning()) {
                    return
                }
                // When the edit page finishes, the organizer is opened again.
                editController.editPage(editController.horizonPage) { _, _ -> openLandscapeOrganizer() }
            }

            18 -> {
                val editController = editLandscapeController
                if (editController.isRunning()) {
                    return
                }
                editController.editPage(editController.panPage) { _, _ -> openLandscapeOrganizer() }
            }

            19 -> {
                val editController = editLandscapeController
                if (editController.isRunning()) {
                    return
                }
                // Only the sky edge page is passed the landscape id from the result.
                editController.editPage(editController.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }
        val selectedLocationId = model.locationManager.getLocationId()
        val landscapeId = result.selectedLandscapeId
        val selectedLandscapeId = landscapeManager.selectedLandscapeId
        val oldBinding = GeoLandscapeBinding.read(selectedLocationId)
        // The result's landscape id is used when present, otherwise the landscape that is already
        // selected.
        val locationBindingId = if (landscapeId != null) landscapeId else selectedLandscapeId

        var isLandscapeChange = false
        var isBindingChange = false
        var bindingPromptTimeout = false
        var toPromptBinding = false

        // The binding prompt is considered only for "#home" with automatic location; for every
        // other location toPromptBinding stays false.
        if (selectedLocationId == "#home") {
            if (model.locationManager.isAutoLocation()) {
                isLandscapeChange = landscapeId != null && selectedLandscapeId != landscapeId
                val isBindingSame = oldBinding == result.geoLandscapeBinding
                isBindingChange = !isBindingSame
                // The minimum gap between prompts is 60000 ms with MpLogger.rd and 300000 ms
                // otherwise. For example, a last prompt 240000 ms ago gives 240000 > 300000 false,
                // so there is no prompt in a regular run.
                val bindingRequestInterval: Long = if (MpLogger.rd) 60000L else 300000L
                val interval: Long = TimeUtils.now() - UiOptions.lastGeoLandscapeBindingRequestTimestamp
                bindingPromptTimeout = interval > bindingRequestInterval
                // With no valid earlier timestamp the clock is started now and this round does not
                // prompt, so the first prompt can come only after a full interval has passed.
                if (TimeUtils.isInvalid(UiOptions.lastGeoLandscapeBindingRequestTimestamp)) {
                    UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now()
                    bindingPromptTimeout = false
                }
                // Prompt when the landscape changed while the binding stayed the same
                toPromptBinding = isLandscapeChange && isBindingSame && bindingPromptTimeout
                log("bindingPromptTimeout=" + interval + ", isLandscapeChange=" + isLandscapeChange + ", isBindingChange=" + isBindingChange + ", isBindingTimeout=" + bindingPromptTimeout + ", toPromptBinding=" + toPromptBinding)
            }
        }
        // The binding is saved before any prompt; a choice made in the dialog then overwrites it
        // through setLandscapeFromLocation.
        saveLocationBinding(locationBindingId, result.geoLandscapeBinding)

        // Any explicit pick marks a landscape as selected, and native ids are also recorded in
        // AppOptions.nativeLandscapes.
        if (landscapeId != null) {
            val id: String = landscapeManager.resolveLandscapeId(landscapeId)
            AppOptions.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(id)) {
                AppOptions.nativeLandscapes.add(id)
            }
        }

        // A pending reload makes the next updateLandscapeState reopen this landscape even when its
        // id matches the one on screen.
        if (result.isLandscapeModified) {
            val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(locationBindingId)
            if (info != null) {
                info.isReloadPending = true
            }
        }

        // onFirstLocationMissing runs only when no prompt is shown, nothing was unlocked or
        // created, and the location helper has no current step.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated && locationHelper.currentStep() == null) {
            onFirstLocationMissing()
        }
        // Runs before the dialog opens, so the chosen landscape is applied whether or not the user
        // answers the prompt.
        updateLandscapeState(true)
        // With a prompt, refreshSession is left to setLandscapeFromLocation; without one it runs
        // here.
        if (toPromptBinding) {
            val viewModel = GeoLandscapeBindingDialogViewModel(selectedLocationId)
            viewModel.selectedId.setData(result.geoLandscapeBinding)

            nativeUi.openGeoLandscapeBindingDialog(viewModel) { binding -> setLandscapeFromLocation(binding) }
        } else {
            refreshSession()
        }
    }

    /**
     * The result is applied by applyOrganizerResult before the caller's callback runs.
     */
    fun openLandscapeOrganizer(
        uiClientItem: String? = null, parameters: Map<String, Any?>? = null,
        doneCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        nativeUi.openLandscapeOrganizer(uiClientItem, parameters) { result ->
            applyOrganizerResult(result)
            doneCallback?.invoke(result)
        }
    }

    /**
     * A paused window is silenced: volume 0.8 in SoundOptions becomes 0 while paused and returns
     * to 0.8 on resume.
     */
    private fun applySoundVolume() {
        var volume: Float = SoundOptions.volume

        if (paused) {
            volume = 0f
        }

        soundManager.setVolume(volume)
    }

    /**
     * The editor's back action is posted to the main thread; in REGULAR mode back only leaves an
     * active pan.
     */
    fun handleBackPressed() {
        val mode = this.mode
        if (mode === Mode.EDIT_LANDSCAPE) {
            Platform.mainThread().post { handleBackAction() }
        } else {
            if (mode !== Mode.REGULAR) {
                throw IllegalStateException("Unexpected")
            }
            val panController = glView.screen.viewport.panController
            if (panController.isActive()) {
                panController.exit()
            }
        }
    }

    private fun handleBackAction() {
        this.editLandscapeController.onBackAction()
    }

    /**
     * A second pause is logged and ignored, so pauseEvent and onPaused run once per pause.
     */
    fun pause() {
        if (isVerbose) log("App.pause()")
        if (paused) {
            severe("App.pause(), already paused")
            return
        }
        paused = true
        val locationManager = YoModel.locationManager
        // Before the location manager has loaded, polling has not started, so it is not stopped
        // here.
        if (locationManager.isLoaded) {
            disableLocationPolling()
        }
        // Sound is applied only after onPreloadFinish has set created.
        if (created) {
            applySoundVolume()
        }
        // The random landscape listener is detached while paused; updateLandscapeState adds it
        // back only when not paused.
        val randomLandscapeController: RandomLandscapeController = YoModel.landscapeManager.randomController
        if (randomLandscapeController.onSwitch.has(randomSwitchAction)) {
            randomLandscapeController.onSwitch.remove(randomSwitchAction)
        }
        pauseEvent.dispatch()
        onPaused()
    }

    private fun disableLocationPolling() {
        val locationManager = YoModel.locationManager
        locationManager.polling().stop()
    }

    private fun enableLocationPolling() {
        val locationManager = YoModel.locationManager
        locationManager.polling().start()
    }

    /**
     * Unlike pause, a second resume is logged but still runs every step.
     */
    fun resume() {
        if (isVerbose) log("App.resume()")
        if (paused.not()) severe("App.resume(), already resumed")
        paused = false

        val locationManager = YoModel.locationManager
        if (locationManager.isLoaded) {
            enableLocationPolling()
        }
        resumeEvent.dispatch()
        if (created) {
            applySoundVolume()
        }
        // Before preload there is no renderer, so go-live and the landscape refresh wait for
        // afterPreload.
        if (preloaded) {
            glThreadController.post { goLiveIfPending() }
            updateLandscapeState(false)
        }
        onResumed()
    }

    /**
     * Main-thread half of preload completion. It wires controllers and model listeners, sets
     * created, and posts afterPreload to the GL thread. A cancelled, disposed or failed preload
     * returns early with created still false, so the created-guarded work in pause, resume and
     * dispose is skipped.
     */
    fun onPreloadFinish() {
        log("YoWindow.afterPreload()")

        val task = this.preloadTask ?: throw IllegalStateException("Required value was null.")
        if (isVerbose) {
            log("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (isVerbose) {
                log("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }
        if (disposed) return
        val error = task.error
        // The error is logged and reported, and setup stops here.
        if (error != null) {
            severe("Preload task finished with an error, error=" + error)
            AppLogger.logString("error", error.toString())
            AppLogger.logException(IllegalStateException("Preload task finished with an error"))
            return
        }
        created = true

        this.editLandscapeController = EditLandscapeController(this)
        this.accelerometerController = AccelerometerController()
        accelerometerController.shakeEvent.addListener(shakeListener)
        // The accelerometer's content flag follows the current start state, since onStart may
        // already have run.
        accelerometerController.setContentActive(stopped.not())
        this.gameController = GameController(glView)
        val yo = YoModel
        yo.locationManager.changeEvent.add(::onLocationManagerChange)
        yo.landscapeManager.onChange.add(::onLandscapeManagerChange)
        yo.options.onChange.addListener(optionsListener)
        updateAccelerometer()

        if (stopped && contentStarted) {
            stopContent()
        }
        applySoundVolume()
        onSessionReady()

        // Posted to the GL thread and skipped if the window is disposed first.
        glThreadController.post {
            if (disposed) return@post
            afterPreload()
        }
        // Called on the main thread right after posting, so it may run before afterPreload has
        // finished.
        onPreloadReady()
        // Diagnostics start only when both MpLogger.rd and BuildFlags.isTestRun are set.
        if (MpLogger.rd && BuildFlags.isTestRun) {
            getDiagnostics().start()
        }
    }

    /**
     * Runs on the GL thread once the preload task has finished
     */
    private fun afterPreload() {
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (task.isCancelled) {
            log("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        // preloaded is set before glView.preload so adjustPauseCount calls from now on go straight
        // to the pause controller.
        preloaded = true
        glView.preload(task)
        // Apply the pause requests collected while preloading
        val pauseController = glView.screen.pauseController
        // Replays the pauses gathered before preload. For example, the initial 1 plus one native
        // window opened meanwhile gives 2 requestPause calls; startContentGl later releases the
        // initial one.
        val count = pauseCount
        for (i in 0 until count) {
            pauseController.requestPause()
        }
        onContentReady()
        // A non-zero saved local or UTC time is restored and cancels any pending go-live, so the
        // restored moment is not overwritten.
        val state = savedState
        if (state != null) {
            val moment = renderer.momentModel.moment
            val localTime = state.localTime
            val utcTime = state.utcTime
            if (localTime != 0L) {
                moment.setLocalTime(localTime)
                goLivePending = false
            }
            if (utcTime != 0L) {
                moment.setUtcTime(utcTime)
                goLivePending = false
            }
            moment.apply()
        }
        onAfterPreload()
        // After this, preloadTask is null, so a second onPreloadFinish would throw.
        task.dispose()
        preloadTask = null
        // The listeners are attached only now because renderer reads glView, which is ready after
        // preload; dispose removes them only when preloaded.
        renderer.location.onChange.addListener(locationListener)
        renderer.momentModel.onChange.addListener(landscapeListener)
        updateWeatherState()
        preloadEvent.dispatch()
        glThreadController.ticker.invalidate()
        // Content starts here only if onStart came during preload; onStart itself returns early
        // until preloaded is set.
        Platform.mainThread().post {
            if (disposed) return@post
            updateLandscapeState(false)
            if (!stopped && !contentStarted) {
                startContent()
            }
        }
        // With the screen off, go-live waits for onScreenOn.
        if (!screenOff) {
            goLiveIfPending()
        }
        registerReadyListener()
    }

    /**
     * The HUD listener is added through glView.thread and skipped if the window is disposed by
     * then.
     */
    private fun registerReadyListener() {
        glView.thread.enqueue(object : Command {
            override fun run() {
                if (disposed) {
                    return
                }
                glView.waitScreenController.hud.addListener(readyListener)
            }
        })
    }

    protected fun onAfterPreload() {
    }

    /**
     * The size is always stored, but it is forwarded to the stage only after openWindow.
     */
    fun setSize(width: Int, height: Int) {
        Platform.mainThread().checkThread()
        this.width = width
        this.height = height
        if (!windowOpened) return
        glThreadController.post { setSizeOnStage(height) }
    }

    /**
     * sizeEvent is dispatched even when glView is not yet initialized and the HUD height cannot be
     * set.
     */
    private fun setSizeOnStage(height: Int) {
        if (::glView.isInitialized) {
            glView.waitScreenController.hud.setHeight(height)
        }
        sizeEvent.dispatch()
    }

    /**
     * The timestamp lets onScreenOn measure how long the screen was off.
     */
    fun onScreenOff() {
        screenOff = true
        SessionOptions.pauseTimestamp = TimeUtils.now()
    }

    /**
     * For example, 180000 ms off is over 120000, so the location resets to home, and over 60000,
     * so go-live is marked pending; 90000 ms off only marks go-live; 30000 ms does neither. The
     * timestamp is then cleared so a later screen on does not count it again.
     */
    fun onScreenOn() {
        screenOff = false
        val now: Long = TimeUtils.now()
        if (!TimeUtils.isInvalid(SessionOptions.pauseTimestamp)) {
            if (now - SessionOptions.pauseTimestamp > 120000L) {
                resetToHome()
            }
            if (now - SessionOptions.pauseTimestamp > 60000L) {
                goLivePending = true
            }
            SessionOptions.pauseTimestamp = 0
        }
        // Before preload, the pending go-live is applied in afterPreload.
        if (preloaded) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    /**
     * The preload task is told about the start; content starts at once only after preload,
     * otherwise from afterPreload's main-thread post.
     */
    fun onStart() {
        if (isVerbose) log("App.onStart()")
        if (stopped.not()) severe("App.onStart(), already started")
        stopped = false
        startEvent.dispatch()
        preloadTask?.onWindowStart()
        if (!preloaded) {
            return
        }
        if (!disposed && !contentStarted) {
            startContent()
        }
    }

    /**
     * Mirrors onStart: content is stopped only after preload and only if it was started.
     */
    fun onStop() {
        if (isVerbose) log("App.onStop()")
        if (stopped) severe("App.onStop(), already stopped")
        stopped = true
        stopEvent.dispatch()
        preloadTask?.onWindowStop()
        if (!preloaded) {
            return
        }
        if (!disposed && contentStarted) {
            stopContent()
        }
    }

    /**
     * Works out which location and landscape should be shown on the main thread and hands the
     * change to the GL thread. Fixed-landscape and test builds skip it entirely.
     */
    fun updateLandscapeState(skipUseHourTransition: Boolean) {
        Platform.mainThread().checkThread()
        if (BuildFlags.isLandscapeFixed) {
            return
        }
        if (BuildFlags.isTestRun) {
            return
        }

        val yo = YoModel
        val locationId = yo.locationManager.getLocationId()
        val landscapeManager: LandscapeManager = yo.landscapeManager
        val locationLandscapeId: String = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomLandscapeController: RandomLandscapeController = landscapeManager.randomController
        val isRandomListenerSet: Boolean = randomLandscapeController.onSwitch.has(randomSwitchAction)

        // A "#random" binding keeps the random controller's switch listener attached only while
        // not paused; any other binding detaches it.
        if (locationLandscapeId == "#random" && !paused) {
            if (!isRandomListenerSet) {
                randomLandscapeController.onSwitch.add(randomSwitchAction)
            }
            randomLandscapeController.seeCurrent()
        } else if (isRandomListenerSet) {
            randomLandscapeController.onSwitch.remove(randomSwitchAction)
        }
        // The binding id is resolved to a concrete landscape id.
        var landscapeId: String = landscapeManager.resolveLandscapeId(locationLandscapeId)

        // While the editor is open, the landscape it has opened takes precedence over the binding.
        if (editLandscapeController.isOpen()) {
            val openedLandscapeId: String? = editLandscapeController.openedLandscapeId
            if (openedLandscapeId != null) {
                landscapeId = openedLandscapeId
            }
        }
        val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
        // A pending reload flag is consumed here: it is read as true once and reset to false, so
        // only this update forces a reopen.
        val reloadLandscapePending =
            landscapeInfo?.isReloadPending?.also {
                if (it) {
                    landscapeInfo.isReloadPending = false
                }
            } ?: false
        // Before openWindow nothing is posted to the GL thread.
        if (windowOpened) {
            glThreadController.post {
                if (disposed) return@post
                updateLandscapeOnGl(locationId, landscapeId, reloadLandscapePending, skipUseHourTransition)
            }
        }
    }

    /**
     * GL-thread half of updateLandscapeState: a location change is started first, and the
     * landscape is compared only when no location task is in flight.
     */
    private fun updateLandscapeOnGl(
        locationId: String?, landscapeId: String, reloadLandscapePending: Boolean,
        skipUseHourTransition: Boolean
    ) {
        val task = locationTask
        // Compares against the location of an in-flight select task so a task already heading to
        // this location is not restarted. A selection that follows home is made again when home
        // has moved to another place.
        if (if (task != null) task.locationId != locationId else !renderer.location.isShowing(locationId)) {
            // Returns right after starting the location change; the landscape is left for a later
            // update.
            atomicSelectLocation(locationId, skipUseHourTransition)
            return
        }
        if (locationTask != null) {
            return
        }
        // The in-flight open task's landscapeId counts as current, so an open already heading for
        // this landscape is not restarted.
        var currentLandscapeId = glView.screen.landscape.requireInfo().id
        val openTask = openLandscapeTask
        if (openTask != null) {
            currentLandscapeId = openTask.landscapeId
            log("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        // Ids are compared after LandscapeInfo.normalizeId; a pending reload skips the comparison.
        if (!reloadLandscapePending && LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
            return
        }
        // forceHourTransition is true so a reload reopens even when the viewport already shows
        // this id.
        glAtomicSelectLandscape(landscapeId, skipUseHourTransition, true)
    }

    /**
     * Stores the choice for the renderer's resolved location on the main thread, then queues the
     * open on the GL thread; it throws before preload or when the location has no resolved id.
     */
    fun selectLandscape(landscapeId: String?, skipUseHourTransition: Boolean) {
        assertMainThread()
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        if (landscapeId == null) return
        val location = renderer.location

        val landscapeManager: LandscapeManager = YoModel.landscapeManager
        val locationId = location.resolvedId ?: throw IllegalStateException("Required value was null.")
        landscapeManager.selectLandscape(locationId, landscapeId)

        glThreadController.queue(object : Command {
            override fun run() {
                if (disposed) return
                glAtomicSelectLandscape(landscapeId, skipUseHourTransition)
            }
        })
    }

    /**
     * The counter rises on every call, but a GL pause is requested only when pauseMyRenderer is
     * true.
     */
    fun beforeNativeWindowOpen(pauseMyRenderer: Boolean = true) {
        if (isVerbose) log("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
        Platform.mainThread().checkThread()
        nativeWindowCounter++
        nativeWindowOpenEvent.dispatch()
        glThreadController.post { beforeNativeWindowOpenOnGl(pauseMyRenderer) }
    }

    private fun beforeNativeWindowOpenOnGl(pauseMyRenderer: Boolean) {
        if (isVerbose) log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
        if (disposed) return
        if (pauseMyRenderer) {
            adjustPauseCount(1)
        }
    }

    /**
     * The counter is clamped at 0 and the underflow is logged; a GL pause is released only when
     * pausepopRequests is true.
     */
    fun afterNativeWindowClosed(pausepopRequests: Boolean = true) {
        if (isVerbose) log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + nativeWindowCounter)
        Platform.mainThread().checkThread()
        nativeWindowCounter--
        if (nativeWindowCounter < 0) {
            AppLogger.logInt("nativeWindowCounter", nativeWindowCounter)
            AppLogger.logException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowCloseEvent.dispatch()
        // Before the window is opened only a pause release is posted to GL, matching the request
        // that beforeNativeWindowOpen posts unconditionally.
        if (!windowOpened && !pausepopRequests) return
        // The release goes through adjustPauseCount, so before preload it only lowers pauseCount.
        glThreadController.post {
            if (pausepopRequests) {
                adjustPauseCount(-1)
            }
        }
    }

    /**
     * Allowed only when no native window is open, otherwise it throws; the counter is set to the
     * given count and that many pauses are requested on the GL thread.
     */
    fun requestPause(pauseCount: Int) {
        if (nativeWindowCounter != 0) {
            AppLogger.logIntError("myNativeWindowCounter", nativeWindowCounter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = pauseCount
        nativeWindowOpenEvent.dispatch()

        glThreadController.post {
            log("requesting pause, count=$pauseCount")
            adjustPauseCount(pauseCount)
        }
    }

    /**
     * Positive values request pauses, negative ones release them
     */
    private fun adjustPauseCount(requestPause: Int) {
        // Before preload the pause controller is not touched, and afterPreload replays the
        // accumulated count. After preload, +2 calls requestPause twice and -1 calls releasePause
        // once.
        if (preloaded) {
            val pauseController = glView.screen.pauseController
            val count = abs(requestPause)
            for (k in 0 until count) {
                if (requestPause > 0) {
                    pauseController.requestPause()
                } else {
                    pauseController.releasePause()
                }
            }
        }
        // The field is updated in both cases, so it holds the net number of outstanding pause
        // requests.
        this.pauseCount += requestPause
    }

    /**
     * Opens a landscape on the GL thread. An in-flight open for the same id is returned unchanged;
     * one for another id is cancelled.
     */
    fun glAtomicSelectLandscape(
        landscapeId: String,
        skipUseHourTransition: Boolean, forceHourTransition: Boolean = false
    ): OpenLandscapeTask? {
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        val task = openLandscapeTask
        if (task != null) {
            if (task.landscapeId == landscapeId) {
                return task
            }
            task.cancel()
        }
        val viewport = glView.screen.viewport
        // Returns null when the viewport already shows this id, unless forceHourTransition asks
        // for a reopen.
        if (viewport.landscape.requireInfo().id == landscapeId && !forceHourTransition) {
            return null
        }
        val task2 = OpenLandscapeTask(viewport, landscapeId)

        // The finish callback disposes the task and clears openLandscapeTask.
        task2.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                task2.dispose()
                openLandscapeTask = null
            }
        }

        task2.start()
        // The wait screen tracks the task, and skipUseHourTransition is passed to it.
        glView.waitScreenController.addTask(task2, skipUseHourTransition)
        this.openLandscapeTask = task2
        return task2
    }

    /**
     * Marks the window disposed and cancels every in-flight task, then removes listeners in
     * proportion to how far setup got: renderer listeners only if preloaded, controllers and model
     * listeners only if created.
     */
    fun dispose() {
        // isDisposing is set only after openWindow, which the GL-thread checks in posted blocks
        // read.
        if (windowOpened) {
            glThreadController.isDisposing = true
        }
        disposed = true
        if (preloadTask != null) {
            preloadTask!!.cancel()
        }
        preloadTask = null
        if (locationTask != null) {
            locationTask!!.cancel()
        }
        locationTask = null
        if (openLandscapeTask != null) {
            openLandscapeTask!!.cancel()
        }
        openLandscapeTask = null
        val yo = YoModel
        val randomLandscapeController: RandomLandscapeController = yo.landscapeManager.randomController
        if (randomLandscapeController.onSwitch.has(randomSwitchAction)) {
            randomLandscapeController.onSwitch.remove(randomSwitchAction)
        }
        if (preloaded) {
            renderer.location.onChange.removeListener(locationListener)
            renderer.momentModel.onChange.removeListener(landscapeListener)
        }
        if (created) {
            if (this.editLandscapeController.isOpen()) {
                this.editLandscapeController.dispose()
            }
            pixiView?.dispose()
            pixiView = null
            yo.locationManager.changeEvent.removeHandler(::onLocationManagerChange)
            yo.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.shakeEvent.removeListener(shakeListener)
            accelerometerController.setContentActive(false)
            yo.options.onChange.removeListener(optionsListener)
        }

        // onDisposeHook runs last, after all base-class cleanup.
        onDisposeHook()
    }

    /**
     * Geo locations store the binding through GeoLandscapeBinding. Other locations write the
     * landscape into their cached info and commit and save the location manager, and the binding
     * argument is not used for them.
     */
    fun saveLocationBinding(landscapeId: String, oldBinding: String?) {
        Platform.mainThread().checkThread()
        val location = renderer.location
        val locationId: String = location.locationInfo.id
        if (location.isGeoLocation) {
            GeoLandscapeBinding.write(locationId, landscapeId, oldBinding)
            return
        }
        val locationManager = YoModel.locationManager
        val info = LocationInfoCache.getInfo(locationManager.getInfoJson(locationId))
        info.landscape = landscapeId
        info.apply()
        locationManager.commit()
        locationManager.save()
    }

    /**
     * Called by openWindow after windowOpened is set.
     */
    protected open fun onStartHook() {}

    /**
     * Starts a location change on the GL thread. A null id is logged and skipped, and a location
     * already showing is left alone. Any earlier select task is cancelled before the new one is
     * tracked.
     */
    fun atomicSelectLocation(locationId: String?, needScreen: Boolean) {
        glThreadController.checkThread()
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location = renderer.location
        if (location.isShowing(locationId)) {
            return
        }
        val viewport = glView.screen.viewport

        val task = SelectLocationTask(location, viewport, locationId)
        locationTask?.cancel()
        locationTask = task
        task.onFinishCallback = selectTaskListener
        val menuController = glView.waitScreenController.hud.menuController
        // The menu is reset on the GL thread, and the matching selectLocation is posted to the
        // main thread.
        menuController.reset()

        Platform.mainThread().post {
            if (disposed) return@post
            menuController.selectLocation(locationId)
        }
        // needScreen is passed to the wait screen as its skip flag; updateLandscapeOnGl passes
        // skipUseHourTransition here.
        glView.waitScreenController.addTask(task, needScreen)
    }

    /**
     * Callback of the binding dialog: it restarts the prompt interval, saves the chosen binding
     * for the selected landscape and refreshes the session.
     */
    private fun setLandscapeFromLocation(binding: String?) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now()
        val landscapeId = YoModel.landscapeManager.selectedLandscapeId
        saveLocationBinding(landscapeId, binding)
        refreshSession()
    }

    /**
     * Used by onScreenOn after more than 120000 ms with the screen off; listeners learn of it
     * through resetEvent.
     */
    private fun resetToHome() {
        log("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.setLocation("#home", true)
        locationManager.save()
        resetEvent.dispatch()
    }

    fun applySurpriseLandscapeAsync(name: String) {
        glThreadController.post { applySurpriseLandscape(name) }
    }

    /**
     * Skipped once the GL thread is disposing.
     */
    private fun applySurpriseLandscape(surpriseId: String) {
        if (glThreadController.isDisposing) {
            return
        }
        glView.screen.landscape.handleAction(surpriseId)
    }

    /**
     * check throws if a game tile is already set, so two enterGame calls without clearing the tile
     * fail on the GL thread.
     */
    fun enterGame() {
        glThreadController.post {
            if (glThreadController.isDisposing) {
                return@post
            }
            check(gameController.tile == null)
            gameController.tile = GameTile(glView)
        }
    }

    /**
     * If a tile is already active, only the cached WeatherTile is reopened with callId, and
     * callback is not registered. Otherwise the cached tile is reused or a new one built, callback
     * runs once on close, and the tile becomes the game tile.
     */
    fun enterLandscapeActionGame(callId: String? = null, callback: (() -> Unit)? = null) {
        glThreadController.post {
            if (glThreadController.isDisposing) {
                return@post
            }
            if (disposed) {
                return@post
            }
            if (gameController.tile != null) {
                if (gameController.tile == pixiView && callId != null) {
                    val tile = pixiView ?: throw IllegalStateException("Required value was null.")
                    tile.open(callId)
                }
                return@post
            }
            var tile = pixiView
            if (tile == null) {
                tile = WeatherTile(glView)
                pixiView = tile
            }
            if (callback != null) {
                tile.onClose.addOnce(callback)
            }
            if (callId != null) {
                tile.open(callId)
            }
            gameController.tile = tile
        }
    }

    /**
     * Main-thread start of content; it throws if content is already started, and the GL side runs
     * from the post.
     */
    private fun startContent() {
        Platform.mainThread().checkThread()
        if (contentStarted) {
            throw IllegalStateException("Check failed.")
        }
        contentStarted = true
        if (isVerbose) log("YoWindow.startContent()")
        accelerometerController.setContentActive(true)
        onContentStart()
        glThreadController.post { startContentGl() }
    }

    /**
     * Releases one pause, matching either the initial pauseCount of 1 or the pause added by
     * pauseContentGl. For example, a count of 1 becomes 0 and rendering resumes.
     */
    private fun startContentGl() {
        if (disposed) return
        glView.screen.viewport.start()
        glView.screen.viewport.landscapeSwitchEvent.add(::onLandscapeSwitch)
        adjustPauseCount(-1)
        renderer.setEnabled(true)
    }

    /**
     * onContentStop runs right after the GL pause is posted, so it may run before pauseContentGl.
     */
    private fun stopContent() {
        Platform.mainThread().checkThread()
        if (!contentStarted) {
            throw IllegalStateException("Check failed.")
        }
        contentStarted = false
        if (isVerbose) log("YoWindow.stopContent()")
        accelerometerController.setContentActive(false)
        glThreadController.post { pauseContentGl() }
        onContentStop()
    }

    /**
     * Adds back the pause that startContentGl released and stops listening for landscape switches.
     */
    private fun pauseContentGl() {
        if (disposed) return
        if (isVerbose) log("YoWindow.stopContent(), before requestPause()")
        glView.screen.viewport.landscapeSwitchEvent.removeHandler(::onLandscapeSwitch)
        glView.screen.viewport.stop()
        adjustPauseCount(1)
        renderer.setEnabled(false)
    }

    /**
     * The controller is created on first call through the subclass factory and reused afterwards.
     */
    fun getOrCreateNativePopupAdController(): NativePopupAdController {
        var nativePopupAdController: NativePopupAdController? = nativePopupAdController
        if (nativePopupAdController == null) {
            nativePopupAdController = createNativePopupAdController()
            this.nativePopupAdController = nativePopupAdController
        }
        return nativePopupAdController
    }

    /**
     * Created on first call and reused afterwards.
     */
    fun getDiagnostics(): Diagnostics {
        var diagnostics: Diagnostics? = diagnostics
        if (diagnostics == null) {
            diagnostics = Diagnostics(this)
            this.diagnostics = diagnostics
        }
        return diagnostics
    }

    private fun refreshSession() {
        onSessionReady()
    }

    /**
     * The flag is cleared before going live, so each pending request triggers goLive once.
     */
    private fun goLiveIfPending() {
        if (goLivePending) {
            goLivePending = false
            renderer.momentController.goLive()
        }
    }

    /**
     * After this, setSize and updateLandscapeState forward their work to the GL thread.
     */
    fun openWindow() {
        windowOpened = true
        onStartHook()
    }

    fun requestUpdate() {
        onRequestUpdate()
    }

    fun onScreenOffPending(): Boolean = screenOff

    /**
     * Sensors are active only when the accelerometer option is enabled and this is not a test run;
     * it is called after preload and on every options change.
     */
    private fun updateAccelerometer() {
        accelerometerController.setSensorsActive(AppOptions.accelerometer.isEnabled && !BuildFlags.isTestRun)
    }

    open fun onDisposeHook() {}

    abstract fun onFirstLocationMissing()

    protected abstract fun onPreloadReady()

    protected abstract fun onRequestUpdate()

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createLocationHelper(): TutorialHost

    protected abstract fun onNativeUiAction(action: NativeUi.Action)

    protected abstract fun createNativePopupAdController(): NativePopupAdController

    protected abstract fun createDialogHelper(): DialogHelper

    protected abstract fun onContentReady()

    protected abstract fun onSessionReady()

    protected abstract fun onPaused()

    protected abstract fun onResumed()

    protected abstract fun onContentStart()

    protected abstract fun onContentStop()

    abstract val isBackgroundAllowed: Boolean

    /**
     * isVerbose gates the lifecycle log lines in this class and is on by default.
     */
    companion object {
        @JvmField
        var isTestMode = false

        @JvmField
        var isVerbose = true

        @JvmField
        var profileEnabled = false
    }
}
