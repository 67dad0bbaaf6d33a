/*
 * Abstract display container that owns a landscape's tree of parts: a RootPart with a "views" task
 * that holds the current LandscapeController, plus a ContextPart added in setUp and rebuilt by
 * attach when missing. setUp must run first: it stores the stage, context and info, creates or
 * clears the stage's physics world, runs doInit and initializes the parts. attach and detach then
 * add and remove listeners on info, context, stage updates and the render ticker, and
 * onPause/onResume bracket background time. Errors from tasks given to addTask are held by the
 * content watcher until notifyTasks answers them.
 */
package app.landscape.tasks

import app.landscape.LandscapeStage
import context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import math.Equality
import parts.ContextPart
import physics.PhysicsManager
import platform.Platform
import projection.Projector
import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.SkyInfo
import time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * Controls landscape parts - root and views.
 */
abstract class Landscape : DisplayObjectContainer() {
  var label: String? = null
  var transform: LandscapeTransform? = null
  /**
   * Counts beginSeasonLoad calls not yet matched by endSeasonLoad; zero means no season is
   * loading.
   */
  private var seasonLoadCounter: Int = 0
  /**
   * Set by onPause and read by onResume to measure how long the landscape stayed in the
   * background.
   */
  var lastActiveTime: Long = 0L
    private set
  var info: LandscapeInfo? = null
    set(value) {
      field = value
      // Each assignment checks that it runs on the landscape's thread.
      threadController.checkThread()
    }
  lateinit var context: LandscapeContext
  /**
   * Its atlas is what getRenderContext returns; it stays null until a subclass assigns it.
   */
  protected var displayRoot: TextureAtlasLoadTask? = null
  var isAttached: Boolean = false
    private set
  var isPlay: Boolean = false
    set(value) {
      // Repeat assignments change nothing; before setUp or after disposal only the field changes,
      // and neither the parts nor onPlayChange hear of it.
      if (field != value) {
        field = value
        if (isInitialized && !isDisposed()) {
          this.rootPart.updatePlay(value)
          onPlayChanged(value)
          this.onPlayChange.dispatch(null)
        }
      }
    }
  var isForeground: Boolean = false
    private set
  /**
   * Backing store for view, null until the first view is set.
   */
  private var viewValue: LandscapeController? = null
  @JvmField
  protected var localPath: String? = null
  var isInitialized: Boolean = false
    private set
  /**
   * One exists per attach: created in setUp or in attach when missing, disposed and cleared in
   * detach.
   */
  private var contextPart: ContextPart? = null

  private val onInitialized = SimpleSignal()
  @JvmField
  var onChange = Signal()
  @JvmField
  var onSeasonLoadFinish = SimpleSignal()
  @JvmField
  var onViewChange = SimpleSignal()
  @JvmField
  var onPlayChange = Signal()
  @JvmField
  var onViewUpdate = SimpleSignal()
  @JvmField
  var onReady = SimpleSignal()

  /**
   * Told on a landscape tick ([onTick]), after the parts ticked, at most once a minute of frame
   * time; what the landscape offers (its actions, their locks) may have changed then.
   */
  val tickSignal = SimpleSignal()
  /**
   * Ticker time of the last tickSignal dispatch; starting at 0, the first dispatch waits until
   * ticker time reaches 60000 ms.
   */
  private var lastTickSignalMs = 0L
  val loadingQueue: LoadingQueue = LoadingQueue()
  /**
   * -1 means no size is known yet; setViewSize stores only non-zero sizes.
   */
  var viewWidth: Int = -1
    private set
  var viewHeight: Int = -1
    private set
  /**
   * -1 means snapshots follow viewHeight.
   */
  private var requestedSnapshotHeight: Int = -1
  /**
   * Error events from watched tasks, marked consumed on arrival and held until notifyTasks calls
   * their callbacks.
   */
  private var pendingTasks = ArrayList<TaskEvent>()

  private val pendingTaskListener = object : EventListener<TaskEvent> {
    override fun onEvent(value: TaskEvent) {
      this@Landscape.pendingTasks.add(value)
      value.consume()
    }
  }

  @JvmField
  val rootPart: RootPart
  val viewsPart: AbstractLandscapeTask
  val contentWatcher: CompositeTask
  private val creationTrace: Exception
  private val viewUpdateCallback: () -> Unit
  private val infoListener: EventListener<Event>
  private val contextListener: EventListener<DeltaEvent>
  private val stageListener: EventListener<Any?>

  // On resume after a longer pause the view state is applied again
  private val maxPauseMs: Long

  init {
    // The field already holds false, so the setter returns before it would touch rootPart, which
    // is assigned only below.
    isPlay = false
    val lVar = RootPart(this)
    this.rootPart = lVar
    viewsPart = AbstractLandscapeTask("views")
    lVar.add(viewsPart)
    name = "landscape"

    contentWatcher = CompositeTask()
    this.contentWatcher.setName("Landscape content watcher")
    this.contentWatcher.setWatcher(true)
    // Errors from watched tasks go to pendingTaskListener, which stores them for notifyTasks.
    this.contentWatcher.onErrorSignal.add(this.pendingTaskListener)
    creationTrace = Exception()
    viewUpdateCallback = { onViewUpdate.dispatch() }
    infoListener = object : EventListener<Event> {
      override fun onEvent(value: Event) {
        val delta = (value as DeltaEvent).delta as LandscapeInfoDelta
        // Info changes reach the subclass hook before the parts.
        onInfoChanged(delta)
        rootPart.onInfoChange(delta)
      }
    }
    contextListener = object : EventListener<DeltaEvent> {
      override fun onEvent(value: DeltaEvent) {
        val delta = value.delta as LandscapeContextDelta
        onUpdate()
        rootPart.onContextChange(delta)
      }
    }
    stageListener = object : EventListener<Any?> {
      override fun onEvent(value: Any?) {
        rootPart.onStageUpdate()
      }
    }
    // After a pause longer than this, onResume reapplies the view state: 5 s when MpLogger.rd is
    // set, 5 minutes otherwise.
    maxPauseMs = if (MpLogger.rd) 5000L else 300000L
  }

  var view: LandscapeController
    get() = checkNotNull(viewValue)
    set(value) {
      // The old view leaves viewsPart and loses its update callback first, so only the current
      // view forwards updates to onViewUpdate; the getter throws until a view is set.
      val current = viewValue
      if (current === value) return
      if (current != null) {
        this.viewsPart.remove(current)
        current.onUpdate.removeCallback(viewUpdateCallback)
      }
      // A view that is already a child of viewsPart is not added twice.
      if (this.viewsPart !== value.parent) {
        this.viewsPart.add(value)
      }
      viewValue = value
      value.onUpdate.addCallback(viewUpdateCallback)
      onViewChange.dispatch()
    }

  /**
   * The view, or null before one is set.
   */
  val viewOrNull: LandscapeController?
    get() = viewValue

  protected abstract fun doInit()

  open fun getHorizonY(): Int {
    val baseline = view.viewPart.getContainer()
    // The baseline container's y plus the view's pixel height times the container scale: y 100,
    // height 400, scale 0.5 gives 300.
    return (baseline.y + view.getPixelHeight() * baseline.scale).toInt()
  }

  val pixelHeight: Int
    get() = view.getPixelHeight()

  val pixelWidth: Int
    get() = this.view.getPixelWidth()

  fun getViewPart(): LandscapeViewPart {
    return this.view.viewPart
  }

  fun getSkyInfo(): SkyInfo {
    return this.view.skyInfo
  }

  fun getRenderContext(): TextureAtlas? {
    val v = this.displayRoot
    if (v != null) {
      return v.atlas
    }
    return null
  }

  val stageContext: TextureAtlas
    get() = getRenderContext() ?: throw IllegalStateException("Required value was null.")

  /**
   * The landscape's own atlas, which its images (such as its action icons) are made from.
   */
  fun getSpriteFactory(): TextureAtlas = stageContext

  /**
   * Returns 0 while the view size is unknown, 1 if the view is narrower than high, else 2.
   */
  fun getOrientation(): Int {
    val i = this.viewWidth
    // Either dimension still at -1 means no size has been stored.
    if (i == -1 || this.viewHeight == -1) {
      return 0
    }
    return if (i < this.viewHeight) 1 else 2
  }

  val landscapeStage: LandscapeStage
    // Out of the tree (while it is disposed) the landscape's stage is still its context's.
    get() = (stage ?: context.getStage()) as LandscapeStage

  val isSeasonLoading: Boolean
    get() = this.seasonLoadCounter != 0

  fun hasPendingTasks(): Boolean {
    return this.pendingTasks.size != 0
  }

  fun setUp(context: LandscapeContext, info: LandscapeInfo) {
    // Must precede attach, which needs context, info and the stage; isInitialized is set first, so
    // from here on isPlay changes reach the parts, and physics is set up before doInit so
    // subclasses find a world on the stage.
    threadController.checkThread()
    this.isInitialized = true
    stage = context.getStage()
    this.context = context
    this.info = info
    this.localPath = info.localPath
    initPhysics()
    doInit()
    this.rootPart.initialize()
    this.onInitialized.dispatch()
    val part = ContextPart(context)
    this.rootPart.add(part)
    this.contextPart = part
  }

  fun handleStageEvent(e: InteractionEvent) {
    // The subclass hook sees the event first; if it consumes it, the parts never get it.
    onStageEvent(e)
    if (e.consumed) {
      return
    }
    this.rootPart.handleInteraction(e)
  }

  fun onTick() {
    // Runs on each render tick while attached; tickSignal is throttled to one dispatch per 60000
    // ms of ticker time, so ticks 30000 and 59999 ms after a dispatch pass silently and the one at
    // 60000 fires.
    this.rootPart.tick()
    val now = requireStage().renderer.ticker.time
    if (now - lastTickSignalMs < 60_000L) return
    lastTickSignalMs = now
    this.tickSignal.dispatch()
  }

  /**
   * Inserts mc before the first visible child that is closer than the given distance.
   */
  fun addChildByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
    // Invisible children are skipped but still counted; when no visible child is closer, mc goes
    // at the end. Example: visible children at 100, 50 and 10 m with distance 30 put mc at index
    // 2, before the 10 m child.
    var index = 0
    val n = parent.children.size
    while (index < n) {
      val child = parent.getChildAt(index)
      if (child.isVisible) {
        var z = child.distanceMeters
        // A set pseudoZ replaces distanceMeters, divided by the projector scale when the view uses
        // it: pseudoZ 40 at scale 2 compares as 20.
        if (!java.lang.Float.isNaN(child.pseudoZ)) {
          val scale = if (this.view.useProjectorScale()) this.view.getProjector().scale else 1.0f
          z = child.pseudoZ / scale
        }
        if (z < distance) break
      }
      index++
    }
    parent.addChildAt(mc, index)
  }

  fun endSeasonLoad() {
    // Pairs with beginSeasonLoad; more ends than begins throws with the log, and only the end that
    // brings the count back to zero tells onSeasonLoadFinish.
    this.seasonLoadCounter--
    if (this.seasonLoadCounter < 0) {
      throw RuntimeException(
        "\n    seasonLoadRequestCounter < 0, log...\n    ${MpLogger.log}\n    ".trimIndent()
      )
    }
    if (this.seasonLoadCounter == 0) {
      this.onSeasonLoadFinish.dispatch()
    }
  }

  fun beginSeasonLoad() {
    this.seasonLoadCounter++
  }

  override fun doBeforeChildrenDispose() {
    val r = this.rootPart
    // The root part is disposed exactly once, here, before the children.
    if (r.isDisposed) {
      throw IllegalStateException("rootPart is already disposed")
    }
    r.dispose()
  }

  override fun doDispose() {
    this.contentWatcher.onErrorSignal.remove(this.pendingTaskListener)
    val landscapeInfo = this.info
    // Info is disposed here only when its thread controller is not the main thread's.
    if (landscapeInfo != null && landscapeInfo.threadController != Platform.getMainThreadController()) {
      landscapeInfo.dispose()
    }
    super.doDispose()
    // Runs after super.doDispose, possibly off the stage, so landscapeStage falls back to the
    // context's stage; resetting the id to 0 makes the next initPhysics create a new world.
    PhysicsManager.instance.getBackend().getApi().destroyWorld(landscapeStage.getPhysicsWorldId())
    landscapeStage.setPhysicsWorldId(0L)
  }

  fun refreshParts() {
    this.rootPart.refresh()
  }

  open fun onPrepare() {
  }

  fun getProjector(): Projector {
    return this.view.getProjector()
  }

  fun setProjector(value: Projector) {
    this.view.setProjector(value)
  }

  fun getRenderer(): Renderer {
    val stage = this.stage ?: throw IllegalStateException("Required value was null.")
    return stage.renderer
  }

  fun getAssetsUrl(): String? {
    val u = this.localPath
    if (u != null) {
      return "assets://$u"
    }
    return null
  }

  fun requireAssetsUrl(): String {
    return this.getAssetsUrl() ?: throw IllegalStateException("Required value was null.")
  }

  fun requireInfo(): LandscapeInfo {
    val h1 = this.info
    if (h1 != null) {
      return h1
    }
    throw IllegalStateException("Required value was null.")
  }

  fun onResume() {
    this.isForeground = true
    if (this.isAttached) {
      this.rootPart.resume()
    }
    // An undefined lastActiveTime means no pause was recorded. Example: a 400000 ms pause against
    // maxPauseMs 300000 reapplies the view's own state.
    if (!TimeUtils.isUndefined(this.lastActiveTime) && Platform.getTimeMillis() - this.lastActiveTime > this.maxPauseMs) {
      view.applyState(this.view.getState())
    }
  }

  fun initPhysics() {
    val factory = PhysicsManager.instance.getBackend().getApi()
    // An id of 0 means the stage has no world yet, so one is created; otherwise the existing world
    // is cleared and reused, and either way a ground plane is added.
    if (landscapeStage.getPhysicsWorldId() == 0L) {
      landscapeStage.setPhysicsWorldId(factory.createWorld(9.8f, 0.02f))
    } else {
      factory.clearWorld(landscapeStage.getPhysicsWorldId())
    }
    factory.addPlaneShape(factory.createPlane(landscapeStage.getPhysicsWorldId(), 0.0f, 0.0f, 0.0f), 0.0f)
  }

  /**
   * Requires setUp: it reads context, info and the stage, and registers the same listeners that
   * detach removes.
   */
  fun attach() {
    p("Landscape.attach(), id=${info?.id}")
    this.isAttached = true
    onBeforeAttach()
    // detach drops the ContextPart, so re-attaching builds a new one.
    if (this.contextPart == null) {
      val part = ContextPart(context)
      this.rootPart.add(part)
      this.contextPart = part
    }
    this.rootPart.attach()
    onAttach()
    requireInfo().onChange.add(this.infoListener)
    context.onChange.add(this.contextListener)
    val stage = this.stage ?: throw IllegalStateException("Required value was null.")
    stage.getUpdateSignal().add(this.stageListener)
    stage.renderer.ticker.onTick.add(::onTick)
  }

  /**
   * With no requested height (-1) snapshots use the view height.
   */
  fun getSnapshotHeight(): Int = if (this.requestedSnapshotHeight == -1) this.viewHeight else this.requestedSnapshotHeight

  fun addTask(task: Task) {
    threadController.checkThread()
    this.contentWatcher.add(task)
  }

  /**
   * Watches a part's running load for errors, as [addTask].
   */
  fun track(task: Task) = addTask(task)

  fun notifyTasks(success: Boolean, cancel: Boolean) {
    if (this.pendingTasks.size == 0) {
      return
    }
    // The list is swapped for a new one before callbacks run, so events arriving during callbacks
    // wait for the next call; every stored event with a callback gets the same success and cancel
    // flags.
    val tasks = this.pendingTasks
    this.pendingTasks = ArrayList()
    val n = tasks.size
    for (i in 0 until n) {
      val task = tasks.get(i)
      if (task != null) {
        val callback = task.getCallback()
        if (callback != null) {
          callback.onResult(success, cancel)
        }
      }
    }
  }

  fun createPreloadTask(): Task {
    val result = CompositeTask()
    result.setName("Landscape preload, landscape=$this")
    // Subclass preload tasks are added first, then the parts' preload task if there is one.
    populatePreload(result)
    val partRoot = rootPart.getPreloadTask()
    if (partRoot != null) {
      result.add(partRoot)
    }
    return result
  }

  fun detach() {
    p("Landscape.detach(), id=${info?.id}")
    this.isAttached = false
    // Needs the stage and info; listeners are removed, then the ContextPart is disposed and
    // removed before the root part detaches.
    requireStage().getUpdateSignal().remove(this.stageListener)
    requireStage().renderer.ticker.onTick.remove(::onTick)
    context.onChange.remove(this.contextListener)
    requireInfo().onChange.remove(this.infoListener)
    this.contextPart?.dispose()
    this.contextPart?.let { this.rootPart.remove(it) }
    this.contextPart = null
    this.rootPart.detach()
    onDetachEnd()
  }

  fun onPause() {
    // The pause time is recorded even when not attached; only attached parts are paused.
    this.lastActiveTime = Platform.getTimeMillis()
    this.isForeground = false
    if (this.isAttached) {
      this.rootPart.pause()
    }
  }

  protected open fun onAttach() {
  }

  protected open fun onBeforeAttach() {
  }

  protected open fun populatePreload(parent: CompositeTask) {
  }

  protected open fun onDetachEnd() {
  }

  fun setViewSize(viewportWidth: Int, viewportHeight: Int) {
    // An unchanged size returns early; a zero dimension is logged and ignored, keeping the
    // previous size.
    if (Equality.areEqual(this.viewWidth, viewportWidth) && Equality.areEqual(this.viewHeight, viewportHeight)) {
      return
    }
    if (viewportWidth == 0 || viewportHeight == 0) {
      severe("Landscape.setViewWidth(), unexpected input, viewportWidth=$viewportWidth, viewportHeight=$viewportHeight")
    } else {
      this.viewWidth = viewportWidth
      this.viewHeight = viewportHeight
    }
  }

  protected open fun onInfoChanged(delta: LandscapeInfoDelta) {
  }

  fun setSnapshotHeight(height: Int) {
    this.requestedSnapshotHeight = height
  }

  protected open fun onStageEvent(e: InteractionEvent) {
  }

  open fun takeSnapshot(shotId: String, callback: () -> Unit) {
    callback()
  }

  protected open fun onUpdate() {
  }

  open fun onTrackChanged(trackId: String) {
  }

  /**
   * Called after the play state changed, when the landscape is initialized and not disposed
   */
  protected open fun onPlayChanged(value: Boolean) {
  }

  fun handleAction(action: String?) {
    // When canHandleAction returns true the parts are not asked.
    if (canHandleAction(action)) {
      return
    }
    this.rootPart.performAction(action)
  }

  /**
   * Gives a debug key to the landscape's parts.
   */
  fun onDebugKey(key: String) {
    rootPart.dispatchKey(key)
  }

  protected open fun canHandleAction(action: String?): Boolean {
    return false
  }

  /**
   * Where the landscape's files are read from: its assets URL.
   */
  val baseUrl: String
    get() = requireAssetsUrl()

  companion object {
    var isDebug: Boolean = false
      private set
  }
}
