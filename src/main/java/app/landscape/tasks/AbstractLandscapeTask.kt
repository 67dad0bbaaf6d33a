package app.landscape.tasks

import app.landscape.LandscapeStage
import context.LandscapeContext
import context.LandscapeDelta
import context.fillColorTransform
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InteractionEvent
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * A part of a landscape: a node of the landscape's part tree whose root is [RootPart]. The tree
 * passes the landscape's life (init, attach, pause, ticks, context changes, detach, dispose) from
 * each part to its children; subclasses act through the do* hooks.
 */
open class AbstractLandscapeTask(name: String? = null) {
    var name: String? = name

    var parent: AbstractLandscapeTask? = null
        private set

    val children = ArrayList<AbstractLandscapeTask>()

    var isInitialized = false
        private set
    var isAttached = false
        private set
    var isDisposed = false
        private set
    var isPlay = false
        private set

    /**
     * The landscape of the tree the part is in; throws while it is in none.
     */
    open val landscape: Landscape
        get() = checkNotNull(parent) { "Part is in no landscape, name=$name" }.landscape

    fun add(part: AbstractLandscapeTask) {
        check(part.parent == null) { "Part already has a parent, name=${part.name}" }
        part.parent = this
        children.add(part)
        // A part added to a living tree catches up with it.
        if (isInitialized) part.initialize()
        if (isPlay) part.updatePlay(true)
        if (isAttached) part.attach()
    }

    fun remove(part: AbstractLandscapeTask) {
        if (!children.remove(part)) return
        if (part.isAttached) part.detach()
        part.parent = null
    }

    fun initialize() {
        if (isInitialized) return
        isInitialized = true
        createContent()
        doInit()
        for (child in snapshot()) child.initialize()
    }

    fun attach() {
        if (isAttached) return
        isAttached = true
        if (displayObject == null) displayObject = findDisplayObject()
        if (!enabledValue) displayObject?.setVisible(false)
        doAttach()
        for (child in snapshot()) child.attach()
    }

    fun detach() {
        if (!isAttached) return
        for (child in snapshot()) child.detach()
        isAttached = false
        doDetach()
        removeActor()
    }

    fun pause() {
        doPause()
        for (child in snapshot()) child.pause()
    }

    fun resume() {
        doResume()
        for (child in snapshot()) child.resume()
    }

    fun updatePlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        doPlay(value)
        for (child in snapshot()) child.updatePlay(value)
    }

    fun tick() {
        doTick()
        for (child in snapshot()) child.tick()
    }

    fun refresh() {
        doRefresh()
        for (child in snapshot()) child.refresh()
    }

    fun onContextChange(delta: LandscapeContextDelta) {
        doContextChange(delta)
        onDelta(delta)
        for (child in snapshot()) child.onContextChange(delta)
    }

    fun onInfoChange(delta: LandscapeInfoDelta) {
        doInfoChange(delta)
        for (child in snapshot()) child.onInfoChange(delta)
    }

    fun onStageUpdate() {
        doStageUpdate()
        for (child in snapshot()) child.onStageUpdate()
    }

    /**
     * Children hear the event first, the last added first, until one consumes it.
     */
    fun handleInteraction(e: InteractionEvent) {
        for (child in snapshot().asReversed()) {
            child.handleInteraction(e)
            if (e.consumed) return
        }
        doInteraction(e)
    }

    /**
     * Offers a debug key to this part, then to its children until one takes it; true if one did.
     */
    fun dispatchKey(key: String): Boolean {
        if (onKeyPressed(key)) return true
        return children.toTypedArray().any { it.dispatchKey(key) }
    }

    /**
     * A debug key pressed for the landscape; true when this part took it.
     */
    open fun onKeyPressed(key: String): Boolean = false

    /**
     * Offers the action to this part, then to its children until one takes it; true if one did.
     */
    fun performAction(action: String?): Boolean {
        if (doAction(action)) return true
        for (child in snapshot()) {
            if (child.performAction(action)) return true
        }
        return false
    }

    /**
     * What this part and its children must load before the landscape is shown, or null.
     */
    fun getPreloadTask(): Task? {
        val tasks = ArrayList<Task>()
        doCreatePreloadTask()?.let { tasks.add(it) }
        // A part's content that fails to load leaves the part without it, not the landscape unloaded.
        if (isInitialized) createPreloadContentTask()?.let { it.setOptional(true); tasks.add(it) }
        for (child in snapshot()) child.getPreloadTask()?.let { tasks.add(it) }
        if (tasks.isEmpty()) return null
        if (tasks.size == 1) return tasks[0]
        val result = CompositeTask()
        result.name = "Preload of part $name"
        for (task in tasks) result.add(task)
        return result
    }

    fun dispose() {
        if (isDisposed) return
        if (isAttached) detach()
        doBeforeDispose()
        for (child in snapshot()) child.dispose()
        children.clear()
        isDisposed = true
        disposeActor()
        doDispose()
    }

    private fun snapshot(): List<AbstractLandscapeTask> = children.toList()

    /**
     * The part's picture: found by the part's name in the view's display tree when the part
     * attaches, or set by the part itself.
     */
    var displayObject: DisplayObject? = null

    /**
     * The child of the view's display tree named as the part, or null.
     */
    protected open fun findDisplayObject(): DisplayObject? {
        val partName = name ?: return null
        val view = landscape.viewOrNull ?: return null
        if (view === this) return null
        return view.viewPart.getContainer().getChildByNameOrNullRecursive(partName)
    }

    /**
     * The size or depth the part's picture is made for.
     */
    var baseScale = 1f

    private var distanceValue = Float.NaN
    private var farDistanceValue = Float.NaN

    /**
     * How far the part stands, in the landscape's depth units; NaN when not set.
     */
    fun setDistance(value: Float) {
        distanceValue = value
    }

    fun getDistance(): Float = distanceValue

    /**
     * The depth at which the part's picture takes on the full haze of the air.
     */
    fun setFarDistance(value: Float) {
        farDistanceValue = value
    }

    fun getFarDistance(): Float = farDistanceValue

    /**
     * How far into the haze the part stands, 0 near to 1 far: its distance (or, if none set, its
     * base scale) over its far distance (by default the camera's depth scale).
     */
    open fun getWorldTransform(): Float {
        val far = if (farDistanceValue.isNaN()) landscape.viewOrNull?.camera?.depthScale ?: Float.NaN else farDistanceValue
        if (far.isNaN() || far == 0f) return 0f
        val depth = if (distanceValue.isNaN()) baseScale else distanceValue
        return (depth / far).coerceIn(0f, 1f)
    }

    fun getContext(): LandscapeContext = landscape.context

    fun getStage(): LandscapeStage = landscape.landscapeStage

    /**
     * Pixels of the picture per unit of its vector art, from the landscape's view.
     */
    open fun getVectorScale(): Float = landscape.view.getVectorScale()

    private var enabledValue = true

    /**
     * A disabled part hides its picture.
     */
    fun setEnabled(value: Boolean) {
        if (enabledValue == value) return
        enabledValue = value
        displayObject?.setVisible(value)
        doEnabledChange(value)
    }

    open fun isEnabled(): Boolean = enabledValue

    protected open fun doEnabledChange(value: Boolean) {}

    /**
     * Lights the object as this part by the context's light, for the depth [ratio].
     */
    fun setColorTransformOf(obj: DisplayObject?, ratio: Float) {
        if (obj == null) return
        getContext().fillColorTransform(obj.requestColorTransform(), ratio, null)
        obj.applyColorTransform()
    }

    /**
     * Lights the object by the context's light named after the frame ("snow", "ground"...).
     */
    fun setColorTransformOfFrame(obj: DisplayObject, ratio: Float, frame: String) {
        getContext().fillColorTransform(obj.requestColorTransform(), ratio, frame)
        obj.applyColorTransform()
    }

    /**
     * Called with each context change after [doContextChange].
     */
    protected open fun onDelta(delta: LandscapeDelta) {}

    /**
     * The display container the part draws into: its own picture when that is a container (H1),
     * else its parent's, and at the root the landscape view's picture container.
     */
    open fun getContainer(): DisplayObjectContainer = (displayObject as? DisplayObjectContainer) ?: parent?.getContainer() ?: landscape.getViewPart().getContainer()

    /**
     * Makes the part's own content (actors, sprites); runs once on init, before [doInit].
     */
    open fun createContent() {}

    /**
     * What the part's content must load before it is shown, or null; an optional part of the
     * preload task once the part is initialized.
     */
    open fun createLoadTask(): Task? = null

    /**
     * The load of the part's content that the landscape's preload waits for: by default a new
     * [createLoadTask].
     */
    protected open fun createPreloadContentTask(): Task? = createLoadTask()

    /**
     * Takes the part's content out of the display; runs on detach.
     */
    open fun removeActor() {}

    /**
     * Frees the part's content; runs on dispose.
     */
    open fun disposeActor() {}

    protected open fun doInit() {}

    protected open fun doAttach() {}

    protected open fun doDetach() {}

    protected open fun doPause() {}

    protected open fun doResume() {}

    protected open fun doPlay(value: Boolean) {}

    protected open fun doTick() {}

    protected open fun doRefresh() {}

    protected open fun doContextChange(delta: LandscapeContextDelta) {}

    protected open fun doInfoChange(delta: LandscapeInfoDelta) {}

    protected open fun doStageUpdate() {}

    protected open fun doInteraction(e: InteractionEvent) {}

    protected open fun doAction(action: String?): Boolean = false

    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doDispose() {}

    /**
     * Runs at the start of [dispose], while [isDisposed] is still false and the children live.
     */
    protected open fun doBeforeDispose() {}

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}

/**
 * The root of a landscape's part tree.
 */
class RootPart(override val landscape: Landscape) : AbstractLandscapeTask("root")
