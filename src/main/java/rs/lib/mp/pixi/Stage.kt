/*
 * Acts as the root container for one thread. Each stage registers itself in a shared map keyed by
 * thread id, so currentStage finds the stage of the calling thread. A frame timer started at
 * construction raises frameEvent on every tick. The renderer context, asset manager, display
 * manager and control manager are each created on first use. doDispose unregisters the stage,
 * disposes these and the root, and stops the timer. Children added directly get this stage as
 * their stageRoot.
 */
package rs.lib.mp.pixi

import app.ui.ControlManager
import assets.AssetManager
import platform.Platform
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import engine.Engine
import display.DisplayManager
import timer.FrameTimer
import color.ColorUtils

abstract class Stage(val renderer: Renderer) : DisplayObjectContainer() {
    val glEventDispatcherQ = EventDispatcher()
    val glEventDispatcherP = EventDispatcher()
    val visibilityChangedEvent = EventDispatcher()
    /**
     * Starts as the id of the constructing thread. setStageId moves the map entry to a new key.
     */
    private var stageId = Platform.currentThreadId()
    var time = 0L
    /**
     * Every timer event is cast to FrameTimer and turned into a frameEvent dispatch with a null
     * payload.
     */
    private val rendererListener = object : EventListener<Any?> {
        fun onTimerTick(value: FrameTimer) {
            frameEvent.dispatch(null)
        }

        override fun onEvent(e: Any?) {
            onTimerTick(e as FrameTimer)
        }
    }
    val colorTransform2: FloatArray = ColorUtils.createColorTransform()
    val tintTransform: FloatArray = ColorUtils.createColorTransform()
    val compositeTransform: FloatArray = ColorUtils.createColorTransform()

    init {
        synchronized(stageMap) { stageMap[stageId] = this }
        stage = this
    }

    @JvmField
    var sizeChangedEvent = EventDispatcher()
    var transformChangedEvent = EventDispatcher()
        private set

    /**
     * Created on first access. doDispose reads displayManager, textureCache and assetManager,
     * which creates any of them that was never used.
     */
    val rendererContext: RendererContext by lazy {
        RendererContext(this)
    }
    val assetManager: AssetManager by lazy {
        AssetManager(this)
    }
    val displayManager: DisplayManager by lazy {
        RendererFactory.createRenderer(renderer)
    }
    val textureCache: ControlManager by lazy {
        ControlManager(this)
    }
    var frameEvent = EventDispatcher()
        private set

    private var root: StageRoot? = null

    fun requireRoot(): StageRoot {
        return checkNotNull(root)
    }

    fun setRoot(value: StageRoot) {
        root = value
        displayManager.setRoot(value)
    }

    private var active = false
    var isActive
        get() = active
        set(value) {
            if (active == value) return
            active = value
            visibilityChangedEvent.dispatch(null)
        }

    /**
     * Returns 1 while active and 2 otherwise.
     */
    fun getActiveState(): Int {
        return if (active) 1 else 2
    }

    private var backgroundColor = 0

    /**
     * Alpha bits are ignored. For 0x336699 the channels become 51/255 = 0.2, 102/255 = 0.4 and
     * 153/255 = 0.6.
     */
    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        backgroundColorRgb[0] = ((backgroundColor shr 16) and 255) / 255f
        backgroundColorRgb[1] = ((backgroundColor shr 8) and 255) / 255f
        backgroundColorRgb[2] = (backgroundColor and 255) / 255f
    }

    private val backgroundColorRgb = floatArrayOf(0.0f, 0.0f, 0.0f)

    /**
     * Returns the internal array itself, so writes by the caller change the stored background.
     */
    fun getBackgroundColorRgb(): FloatArray {
        return backgroundColorRgb
    }

    fun setStageId(value: Long) {
        synchronized(stageMap) {
            // The old key is removed only if it still maps to this stage, so a different stage
            // registered under that id is not evicted.
            if (stageMap[stageId] === this) stageMap.remove(stageId)
            stageMap[value] = this
            this.stageId = value
        }
    }

    var width = 0
        private set
    var height = 0
        private set

    // 12 hours
    private var frameTimer: FrameTimer = FrameTimer(43200000L)

    /**
     * Kotlin runs initializers in text order, so this block must stay below the frameTimer
     * declaration.
     */
    init {
        frameTimer.event.addListener(rendererListener)
        frameTimer.start()
        setInteractive(true)
    }

    fun setSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        // The stage is active when width ≤ height: 1080×1920 is active, 1920×1080 is not. The
        // visibility event fires only when this flips.
        isActive = width <= height
        sizeChangedEvent.dispatch(null)
    }

    fun dispatchPGlEvent(glEvent: GlEventP) {
        glEventDispatcherP.dispatch(glEvent)
    }

    fun dispatchQGlEvent(glEvent: GlEventQ) {
        glEventDispatcherQ.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: RsEvent, glContextId: Long) {
        rendererContext.dispatch(rsEvent, glContextId)
    }

    fun unregisterStage() {
        val myMap = stageMap
        synchronized(myMap) {
            // Throws unless this stage is the one registered under its id. Afterwards stageId is
            // -1.
            check(myMap[stageId] == this)
            myMap.remove(stageId)
            stageId = -1
        }
    }

    /**
     * The stage sets itself as stageRoot after the base class has copied this.stage.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    override fun doDispose() {
        synchronized(stageMap) { stageMap.remove(stageId) }
        displayManager.dispose()
        root?.dispose()
        root = null
        textureCache.dispose()
        assetManager.dispose()

        frameTimer.event.removeListener(rendererListener)
        frameTimer.stop()
    }

    /**
     * Does not call the base version, so there is no thread check and no snapshot. The world is
     * updated before any child, with time and timestamp divided by 1000.
     */
    override fun frameUpdate(timestamp: Long) {
        Engine.get().world().updateWorld(time, timestamp / 1000f)
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].frameUpdate(timestamp)
            i++
        }
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    interface StageFactory {
        fun create(renderer: Renderer): Stage
    }

    companion object {
        private val stageMap: HashMap<Long, Stage> = HashMap<Long, Stage>()
        /**
         * Throws IllegalStateException when no stage is registered for the calling thread.
         */
        val currentStage: Stage
            get() = checkNotNull(synchronized(stageMap) { stageMap.get(Platform.currentThreadId()) })
    }
}
