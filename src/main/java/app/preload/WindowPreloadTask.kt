/*
 * Drives an app window's startup as a composite task: the model loads first, then an initial
 * location is chosen (from saved state, the current location, or a default or geo lookup), then
 * the landscape for that location loads. A parallel GL branch built by initPreloadTasks loads the
 * texture repo and the UI atlas, shows the wait screen and keeps a watch task open until the
 * location is settled. The location side and the GL side meet in onLocationKnown, which either
 * side can reach through the locationLoadStarted and windowOpened checks. completeLocationSetup
 * then adds the landscape load to glPreloadTask. A LaunchStuckTimer reports the state of the child
 * tasks if startup takes too long.
 */
package app.preload

import platform.BuildFlags
import yo.lib.mp.window.YoWindow as AppWindow
import platform.Platform
import platform.PlatformRunnable
import app.geolocation.GeoLocationRequestTask
import app.geolocation.LocationInfo
import app.geolocation.LocationInfoCache
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import analytics.Analytics
import logging.AppLogger
import ui.ControlSettings
import ui.UiLoadTask
import features.FeatureToggles
import time.LaunchStuckTimer
import time.TimeUtils
import resources.ResourceCleaner
import app.ui.scheme.BaseScreen
import stage.UiAtlasFactory
import app.wait.WaitScreenController
import context.LandscapeContext
import app.landscape.tasks.AbstractLandscapeLoadTask
import app.landscape.tasks.Landscape
import landscape.LandscapeLoadTaskFactory
import rs.core.MpLogger
import rs.core.log
import rs.core.severe
import rs.core.event.EventCallback
import rs.core.task.CompositeTask
import rs.core.task.LandscapeWatchTask
import rs.core.task.ModelLoadTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.AtlasConfig
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

/**
 * Subclasses supply the stage, the default location task and any extra work in onPreloadReady.
 * Each lateinit field is valid only after the step that sets it: glPreloadTask after
 * initPreloadTasks, and mainLoadLandscapeTask and landscapeId after startLandscapeLoad.
 */
abstract class WindowPreloadTask(val window: AppWindow) : CompositeTask() {
    /**
     * Optional hook applied to the new LandscapeContext in initPreloadTasks, before the wait
     * screen is shown.
     */
    var landscapeSetup: ((LandscapeContext) -> Unit)? = null
    private lateinit var glPreloadTask: CompositeTask
    lateinit var launchStuckTimer: LaunchStuckTimer
    protected var windowPreloadActive = false
    /**
     * Started in initPreloadTasks and marked done by completeLocationSetup once the landscape load
     * has been queued into glPreloadTask.
     */
    private lateinit var glWaitLocationSelection: LandscapeWatchTask
    lateinit var uiAtlasTask: UiLoadTask
    lateinit var locationId: String
    /**
     * Set by startLandscapeLoad. It lets initPreloadTasks call onLocationKnown when the location
     * was chosen before the GL branch existed.
     */
    private var locationLoadStarted = false
    lateinit var landscapeContext: LandscapeContext
    /**
     * Guards onLocationKnown, which both startLandscapeLoad and initPreloadTasks can trigger.
     */
    private var glLocationKnownCalled = false
    protected lateinit var mainLoadLandscapeTask: LandscapeWatchTask

    lateinit var landscapeId: String
    /**
     * Latest landscape load task, read by the landscape getter and by the stuck-launch report.
     */
    private var landscapeLoadTask: AbstractLandscapeLoadTask? = null

    /**
     * Moves on to startStageLoad only if this task is still active and the UI atlas load neither
     * failed nor was cancelled.
     */
    private val uiLoadFinishListener = Task.OnFinishListener {
        val e = it.task
        if (isFinished || e.isCancelled || e.error != null) {
            log("glOnUiLoadFinish() skipped")
            return@OnFinishListener
        }
        startStageLoad()
    }

    /**
     * Continues after the LocationInfoLoadTask from loadLocationById and unsubscribes itself
     * first. On failure or cancel it falls back to the current location id; otherwise it selects
     * the loaded id. Either way startLandscapeLoad runs, so the preload never stalls here.
     */
    private val locationLoadedListener: EventCallback<TaskEvent> = object : EventCallback<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val e = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            e.onFinishSignal.remove(this)
            if (e.isCancelled || e.error != null) {
                val s = locationManager.getCurrentLocationId()
                startLandscapeLoad(s)
                return
            }
            val info = checkNotNull(e.info)
            val id = info.id
            locationManager.selectLocation(id)
            startLandscapeLoad(id)
        }
    }

    /**
     * Runs once the renderer's location holder is ready for locationId. A missing LocationInfo at
     * that point throws, with all three ids in the message.
     */
    private fun completeLocationSetup() {
        val t = window.renderer
        if (t.locationHolder.locationInfo == null) throw RuntimeException("LocationInfo is null, locationId=${t.locationHolder.locationId}, resolvedLocationId=${t.locationHolder.resolvedLocationId}")
        val i1 = window.contentMode
        // The egg hunt is enabled only when the feature check, context readiness, both content
        // mode checks and both build flags all allow it.
        landscapeContext.eggHunt.isEnabled = landscapeContext.options.features.isEnabled(4)
                && landscapeContext.isReady
                && i1 != 3
                && i1 != 2
                && !BuildFlags.isKiosk
                && !BuildFlags.isPreview
        // A native landscape id that is not in the context's landscape list is replaced by the
        // manager's default before loading.
        if (NativeLandscapeIds.isNative(this.landscapeId) && landscapeContext.landscapes().findInfo(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
        }
        // Passing false means LandscapeLoadListener sets landscapeReady to false for this load,
        // whatever its result.
        loadLandscape(landscapeId, false)
        glWaitLocationSelection.done()
    }

    /**
     * Ends geo auto-detection. The location monitor is stopped in every case, including cancel. On
     * completion auto-detect is enabled and saved, and the detected info, possibly null, goes to
     * onFirstLocationKnown.
     */
    private val geoLocationListener: EventCallback<TaskEvent> = object : EventCallback<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val locationManager = YoModel.locationManager
            locationManager.monitor.stopService()
            val e = value.task as GeoLocationRequestTask
            if (e.isCancelled) {
                return
            }
            log("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=" + locationManager.isGeoLocationAvailable + ", locationManager.fixedHome=" + locationManager.fixedHome + ", locationInfo...\n" + e.info)
            locationManager.isAutoDetectEnabled = true
            locationManager.saveSettings()
            onFirstLocationKnown(e.info)
        }
    }

    /**
     * Installs the loaded UI atlas as the stage root, applies control settings and puts a banner
     * on the wait screen. The banner is tagged with locationId only if a location has already been
     * chosen.
     */
    private fun startStageLoad() {
        val d = window.glView
        val e = d.waitScreenController.screen
        if (uiAtlasTask.isCancelled) {
            return
        }
        val n = uiAtlasTask.atlas
        val g = d.stage
        g.root = n
        val s = g.controlManager
        s.setSettings(ControlSettings(s))
        val c = e.createBanner()
        if (this::locationId.isInitialized) c.setLocation(locationId)
        e.setBanner(c)
        val t = checkNotNull(Platform.currentThread)
        t.dispatcher.flush()
        g.backgroundColor = 0
        MpLogger.rd
        val d0 = this
        // Posting to the pixi stage and then enqueuing on the main thread makes locationEvent
        // dispatch on the main thread. The dispatch is skipped if the window was disposed in
        // between.
        d.pixiStage.post(object : PlatformRunnable {
            override fun run() {
                Platform.mainThread.enqueue {
                    if (d0.window.disposed) return@enqueue
                    d0.window.locationEvent.dispatch()
                }
            }
        })
    }

    abstract protected fun createStage(clientItem: String): BaseScreen

    /**
     * Sets up the stuck-launch timer and queues the model load as the first child. When that load
     * finishes, resolveInitialLocation picks the location.
     */
    override fun doInit() {
        super.doInit()
        log("YoWindowPreloadTask.doInit(), role=" + this.window.contentMode)
        // The timeout is 60000 ms, or 25000 ms when MpLogger.rd is set. In that case the report
        // reads "Launch stuck for 25 seconds", since 25000 / 1000 = 25.
        var timeoutMs = 60000L
        if (MpLogger.rd) {
            timeoutMs = 25000L
        }
        val b = LaunchStuckTimer(timeoutMs, 1)
        val c = this
        // Reports the state of the preload tasks when the launch takes too long
        b.onTimeout.add(object : EventCallback<LaunchStuckTimer> {
            override fun onEvent(value: LaunchStuckTimer) {
                val e = c
                log("YoWindowPreloadTask=$e, .isFinished=${e.isFinished}")
                // The callback removes itself, so the report is sent at most once per timer.
                b.onTimeout.remove(this)
                var s = FeatureToggles.manufacturer
                val s1 = FeatureToggles.model
                // Reporting is skipped for two specific device values and for testing builds.
                if ("TrendMicro" == s || "vivo X9" == s1 || BuildFlags.isTesting) {
                    return
                }
                AppLogger.let { a1 ->
                    e.children.forEachIndexed { id, e3 ->
                        a1.info("preloadTask.child($id)", e3.toString())
                    }
                    a1.info("preloadTask", e.toString())
                    a1.flag("preloadTask.isDisposed", e.isDisposed)
                    a1.flag("preloadTask.isStarted", e.isStarted)
                    a1.flag("preloadTask.isFinished", e.isFinished)
                    a1.flag("preloadTask.isCancelled", e.isCancelled)
                    a1.info("preloadTask.error", e.error?.toString())
                    a1.flag("win.isGlSurfaceCreated", c.window.windowOpened)
                    // glPreloadTask exists only after initPreloadTasks, so its state is reported
                    // only once it is initialized.
                    if (this@WindowPreloadTask::glPreloadTask.isInitialized) {
                        a1.flag("glPreloadTask.isRunning", e.glPreloadTask.isRunning)
                    }
                    val e4 = e.landscapeLoadTask
                    a1.flag("landscapeTask.isRunning", e4 != null && e4.isRunning)
                    a1.error(IllegalStateException("Launch stuck for ${timeoutMs / 1000} seconds"))
                }
            }
        })
        // The timer is armed only while the window is not stopped. onWindowStart or
        // onFirstLocationKnown can start it later.
        if (!window.stopped) {
            b.arm()
        }
        launchStuckTimer = b

        val e = ModelLoadTask(YoModel.loadTask)
        e.onFinishCallbackFun = {
            resolveInitialLocation()
        }
        add(e)
    }

    private fun resolveInitialLocation() {
        selectInitialLocation()
        onPreloadReady()
    }

    /**
     * A saved-state location id wins. Otherwise, in content mode 2 the current location is forced
     * to "#home". A current id of "#home" with no fixed home takes the missing-location path; any
     * other id starts the landscape load directly.
     */
    private fun selectInitialLocation() {
        val locationManager = YoModel.locationManager
        val a1 = window
        val r = a1.savedState
        if (r != null) {
            // This return leaves selectInitialLocation, not just the let block.
            r.locationId?.let { locationId ->
                loadLocationById(locationId)
                return
            }
        }
        if (a1.contentMode == 2) {
            locationManager.setCurrentLocation("#home", true)
        }
        var s = locationManager.getCurrentLocationId()
        if ("#home" == s && locationManager.fixedHome == null) {
            onFirstLocationMissing()
            return
        }
        startLandscapeLoad(s)
    }

    /**
     * The resolved id must be non-null. The requested id becomes current, marked as home only for
     * "#home", and is saved. If info for the resolved id is cached, the landscape load starts at
     * once; otherwise a LocationInfoLoadTask is added and locationLoadedListener carries on later.
     */
    private fun loadLocationById(locationId: String) {
        val locationManager = YoModel.locationManager
        var s1 = checkNotNull(locationManager.resolveLocationId(locationId))
        locationManager.setCurrentLocation(locationId, "#home" == locationId)
        locationManager.save()
        if (LocationInfoCache.findInfo(s1) != null) {
            startLandscapeLoad(locationId)
            return
        }
        val m = LocationInfoLoadRequest(s1)
        m.source = "app"
        val e = LocationInfoLoadTask(m)
        e.onFinishSignal.subscribe(locationLoadedListener)
        add(e, true)
    }

    /**
     * The monitor is paused while the request runs, and geoLocationListener stops it when the
     * request ends. The timeout is 5000 ms, or 20000 ms in content mode 3. The caller must add the
     * returned task.
     */
    protected fun createGeoLocationRequest(): Task {
        val g = YoModel.locationManager.monitor
        g.pauseService()
        val h = GeoLocationRequestTask(g)
        h.useCachedInfo = true
        h.onFinishSignal.add(geoLocationListener)
        h.timeoutMillis = 5000
        if (window.contentMode == 3) {
            h.timeoutMillis = 20000
        }
        return h
    }

    protected open fun onPreloadReady() {
    }

    /**
     * The timer is stopped only if this task was started; the window is then told that the preload
     * has finished.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        log("PreloadTask.doFinish()")
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    /**
     * A second start on the same window is reported as an error and returns early; only the first
     * start sets nativeWindowRequested.
     */
    override fun doStart() {
        super.doStart()
        if (AppWindow.isVerbose) {
            log("Window.preload(), role=" + window.contentMode)
        }
        if (window.nativeWindowRequested) {
            AppLogger.error(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.nativeWindowRequested = true
    }

    /**
     * Throws if no landscape load has been created yet.
     */
    val landscape: Landscape
        get() = checkNotNull(landscapeLoadTask).landscape

    fun onWindowStart() {
        log("PreloadTask.windowStart()")
        // Does not restart the timer once the window preload is active or this task has finished.
        if (windowPreloadActive || isFinished) return
        launchStuckTimer.start()
    }

    fun onWindowStop() {
        log("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * The UI atlas task also carries a tutorial atlas load. That atlas is stored on window.stage
     * only on success. Both atlas paths use the current AtlasConfig scale.
     */
    private fun createUiLoadTask(): UiLoadTask {
        val z = window.glView.pixiStage
        val a1 = UiAtlasFactory
        val w = UiLoadTask(
            z,
            a1.atlasPath(AtlasConfig.scale()),
            a1.texturePath(AtlasConfig.scale())
        )
        w.name = "App.uiLoadTask"
        val k = TextureAtlasLoadTask(z, "ui/tutorial", 2)
        k.onFinishCallbackFun = {
            if (k.isSuccess) {
                window.stage = k.requireAtlas()
            }
        }
        w.add(k)
        return w
    }

    /**
     * Creates the stage and opens the window, then builds the GL branch. The texture repo, the UI
     * atlas and the location-selection watcher run as children of glPreloadTask, which is added to
     * this task. The wait screen is shown before any of them load.
     */
    fun initPreloadTasks() {
        val a1 = this.window
        a1.glView = createStage(a1.clientItem)
        a1.openWindow()
        val d = window.glView
        val h = d.stage
        h.name = "App stage"
        h.backgroundColor = 0x117EB1
        uiAtlasTask = createUiLoadTask()
        landscapeContext = LandscapeContext(window.glView.stage.renderer, window.renderer.dispatcher, window.soundManager)
        landscapeContext.attachUi(uiAtlasTask)
        landscapeContext.eggHunt = EggHuntModel(EggHuntOptions.jsonString)
        if (landscapeSetup != null) {
            landscapeSetup!!(landscapeContext)
        }
        ResourceCleaner.cleanup()
        val k = WaitScreenController(d.pixiStage)
        k.tag = "WaitScreenController.App"
        d.waitScreenController = k
        val e = k.screen
        e.setHeight(window.height)
        h.addChild(e)
        e.isVisible = true
        k.show()
        glPreloadTask = CompositeTask()
        glPreloadTask.name = "glPreloadTask"
        val m = h.textureRepo.repoTask
        glPreloadTask.add(m)
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)
        glWaitLocationSelection = LandscapeWatchTask()
        glWaitLocationSelection.name = "glLocationSelectedTask"
        glPreloadTask.add(glWaitLocationSelection)
        // Started here so that it keeps running until completeLocationSetup calls done.
        glWaitLocationSelection.start()
        add(glPreloadTask)
        // Covers the case where startLandscapeLoad ran before the window was open and so did not
        // post onLocationKnown.
        if (locationLoadStarted) onLocationKnown()
    }

    /**
     * Does nothing after finish, and a repeated call is reported as an error. Otherwise it updates
     * the banner and defers completeLocationSetup until the location holder is ready.
     */
    private fun onLocationKnown() {
        if (this.isFinished) return
        if (glLocationKnownCalled) {
            val e = IllegalStateException("glOnLocationKnown() is already called")
            AppLogger.error(e)
            return
        }
        glLocationKnownCalled = true
        val c = this.window.glView.waitScreenController.screen.banner
        if (c != null) c.setLocation(locationId)
        window.renderer.locationHolder.whenReady(locationId) {
            if (!isFinished) completeLocationSetup()
        }
    }

    /**
     * Starts the stuck timer if it is idle and the window is running. It then records the location
     * (possibly null), sends the analytics events and loads the landscape for "#home".
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) return
        if (!launchStuckTimer.isRunning && !window.stopped) {
            log("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        log("onFirstLocationKnown(), " + (if (info == null) "info=null" else "location: " + info.displayName + ", id=" + info.id))
        locationManager.addLocation(info)
        locationManager.save()
        val a1 = Analytics
        a1.event("on_first_location_known", null)
        a1.event(if (locationManager.fixedHome != null) "geo_location_found" else "geo_location_not_found", null)
        var args = HashMap<String, Any>()
        args["found"] = locationManager.fixedHome != null
        a1.event("geo_location_result", args)
        args = HashMap()
        args["result"] = locationManager.isGeoLocationEnabled
        a1.event("geo_location_enabled", args)
        startLandscapeLoad("#home")
    }

    /**
     * Requests an IP location when none exists and none has been requested; in content mode 3 it
     * also waits for that request if it is running. It then adds the subclass's default location
     * task, or, if there is none, continues with a null location.
     */
    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationRequested) {
            val e = locationManager.requestIpLocation()
            if (window.contentMode == 3 && e.isRunning) {
                add(e, true)
            }
        }
        var e = createDefaultLocationTask()
        if (e == null) {
            onFirstLocationKnown(null)
            return
        }
        add(e, true)
    }

    protected abstract fun createDefaultLocationTask(): Task?

    protected fun startLandscapeLoad(locationId: String) {
        Platform.mainThread.verify()
        this.locationId = locationId
        // If the last active time is nonzero and more than 120000 ms (2 × 60000) old, the location
        // is reset to "#home" and saved. For example, 150000 ms since last activity switches to
        // home, while 90000 ms keeps the given id.
        var c1 = AppOptions.lastActiveTime()
        if (c1 != 0L) {
            val now = TimeUtils.now()
            if (now - c1 > 2 * 60000) {
                this.locationId = "#home"
                val model = YoModel
                model.locationManager.setCurrentLocation(this.locationId, true)
                model.locationManager.save()
            }
        }
        locationLoadStarted = true
        // A new watcher is created and added as a child on each call. LandscapeLoadListener marks
        // it done when the landscape load ends.
        mainLoadLandscapeTask = LandscapeWatchTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        var s = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // For "#random", the random controller is updated before the id is resolved to a concrete
        // landscape.
        if ("#random" == s) {
            landscapeManager.randomController.seeCurrent()
        }
        landscapeId = landscapeManager.resolveLandscapeId(s)
        // onLocationKnown is posted to the GL thread only when the window is open; otherwise
        // initPreloadTasks calls it through locationLoadStarted.
        if (window.windowOpened) {
            window.glThreadController.post { if (!this.isFinished) onLocationKnown() }
        }
    }

    /**
     * The check throws unless glPreloadTask is running. The new load task becomes the one the
     * landscape getter reads.
     */
    fun loadLandscape(landscapeId: String, z: Boolean) {
        window.glThreadController.reset()
        // load landscape
        var q = LandscapeLoadTaskFactory.create(landscapeContext, landscapeId)
        var d0 = this
        q.onFinishCallback = LandscapeLoadListener(q, d0, z, landscapeId)
        this.landscapeLoadTask = q
        check(this.glPreloadTask.isRunning)
        this.glPreloadTask.add(q, true)
    }

    /**
     * Runs when a landscape load ends: it logs any error, sets landscapeReady and disposes the
     * load task.
     */
    private class LandscapeLoadListener(
        private val task: AbstractLandscapeLoadTask,
        private val owner: WindowPreloadTask,
        private val flag: Boolean,
        private val landscapeId: String
    ) : Task.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            val error = task.error
            if (error != null) {
                severe("$landscapeId, Landscape load error: ${error.describe()}")
            }
            // landscapeReady is true only when flag is set and the load succeeded.
            owner.landscapeContext.landscapeReady = flag && task.isSuccess
            // The watcher is completed later on the main thread, skipped if the owner has finished
            // or the watcher was cancelled. The block does not touch the load task, which is
            // disposed right after this call.
            Platform.mainThread.post {
                if (!owner.isFinished) {
                    if (!owner.mainLoadLandscapeTask.isCancelled) owner.mainLoadLandscapeTask.done()
                }
            }
            task.dispose()
        }
    }
}
