package app.landscape.tasks

import rs.core.task.CompositeTask
import rs.core.task.Task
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
        doInit()
        for (child in snapshot()) child.initialize()
    }

    fun attach() {
        if (isAttached) return
        isAttached = true
        doAttach()
        for (child in snapshot()) child.attach()
    }

    fun detach() {
        if (!isAttached) return
        for (child in snapshot()) child.detach()
        isAttached = false
        doDetach()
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
        for (child in snapshot()) child.dispose()
        children.clear()
        isDisposed = true
        doDispose()
    }

    private fun snapshot(): List<AbstractLandscapeTask> = children.toList()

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

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}

/**
 * The root of a landscape's part tree.
 */
class RootPart(override val landscape: Landscape) : AbstractLandscapeTask("root")
