package house.rooms

import app.landscape.tasks.AbstractLandscapeTask
import landscape.LandscapeContextDelta
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta as ContextDelta

/**
 * A landscape part drawn in its own container (its display object, else one made by
 * [createContainer]). It turns the part tree's life into the hooks: [onPostLoad] on init, [onReset]
 * and [onVisibilityChanged] on attach, [update] on each context change, [onHide] on detach and
 * [onDispose] on dispose.
 */
open class LandscapePart(name: String?, val logName: String? = null) : AbstractLandscapeTask(name) {
    private var scale = 1f

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
        displayObject?.scale = value
    }

    protected open fun createContainer(): DisplayObject = DisplayObjectContainer()

    /**
     * The part's display container: its display object, made by [createContainer] on first use.
     */
    override fun getContainer(): DisplayObjectContainer {
        val current = displayObject
        if (current != null) return current as DisplayObjectContainer
        val created = createContainer()
        created.scale = scale
        displayObject = created
        return created as DisplayObjectContainer
    }

    /**
     * The view the part is shown in: the part itself, which reads the landscape's context.
     */
    fun getView(): LandscapePart = this

    fun getSeasonId(): String = getContext().season

    protected open fun onPostLoad() {}

    protected open fun onReset() {}

    protected open fun onHide() {}

    protected open fun onDispose() {}

    protected open fun update(delta: LandscapeContextDelta) {}

    protected open fun onVisibilityChanged(visible: Boolean) {}

    /**
     * Called by [reload] when its load task finishes.
     */
    protected open fun onPreloaded(preloadTask: Task) {}

    /**
     * Loads the part again, e.g. after its appearance changed, and passes the task to
     * [onPreloaded] once it finishes; null when there is nothing to load.
     */
    fun reload(): Task? {
        val task = createLoadTask() ?: return null
        task.onFinishSignal.add { _: Any? -> onPreloaded(task) }
        task.start()
        return task
    }

    override fun doInit() {
        onPostLoad()
    }

    override fun doAttach() {
        val container = getContainer()
        if (container.parent == null) {
            landscape.getViewPart().getContainer().addChild(container)
        }
        onVisibilityChanged(true)
        onReset()
        update(LandscapeContextDelta.all())
    }

    override fun doDetach() {
        onHide()
        onVisibilityChanged(false)
    }

    override fun doContextChange(delta: ContextDelta) {
        update(LandscapeContextDelta.of(delta))
    }

    override fun doDispose() {
        onDispose()
    }
}
