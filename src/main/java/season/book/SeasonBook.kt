package season.book

import app.landscape.tasks.Landscape
import app.landscape.tasks.LoadingQueue
import context.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.task.Task
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderedTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * Shows the season-dependent content of a landscape in a container: [attach] gives it the
 * container, the content follows the landscape context's season while attached, and [dispose] ends
 * it. Subclasses load the content through the do* hooks and show it with [setContent].
 */
abstract class SeasonBook(val name: String) {
    lateinit var landscape: Landscape

    /**
     * The book's path in the landscape; the same as [name].
     */
    val path: String
        get() = name

    /**
     * The container the book shows its content in, from [attach] on; it stays through detach, so
     * that dispose can clear it.
     */
    var displayObject: DisplayObject? = null
        private set

    var attached = false
        private set

    var isDisposed = false
        private set

    /**
     * The season whose content is shown, or null before one is.
     */
    var seasonId: String? = null

    var contentDob: DisplayObject? = null
        private set

    private var seasonDirPath: String? = null

    private val contextListener: (Any?) -> Unit = { value ->
        val delta = (value as? DeltaEvent)?.delta as? LandscapeContextDelta
        if (delta != null && (delta.all || delta.seasonChanged) && attached) doSeasonChange()
    }

    fun attach(container: DisplayObjectContainer) {
        check(!isDisposed) { "SeasonBook disposed, path=$path" }
        if (attached) return
        displayObject = container
        doAttachBegin()
        attached = true
        landscape.context.onChange.add(contextListener)
        doAttach()
    }

    fun detach() {
        if (!attached) return
        landscape.context.onChange.remove(contextListener)
        doDetach()
        attached = false
    }

    fun dispose() {
        if (isDisposed) return
        if (attached) detach()
        isDisposed = true
        doDispose()
    }

    /**
     * What must load before the landscape is shown, or null.
     */
    fun createPreloadTask(): Task? = doCreatePreloadTask()

    /**
     * Marks the files of the shown season as still in use.
     */
    fun markFileUsage() = doMarkFileUsage()

    open fun isAttached(): Boolean = attached

    /**
     * A display object of the content by its name, while attached.
     */
    abstract fun requestDob(name: String?): DisplayObject?

    fun setContent(dob: DisplayObject?) {
        contentDob = dob
    }

    fun requireRenderer(): Renderer = landscape.getRenderer()

    fun requireLandscapeContext(): LandscapeContext = landscape.context

    /**
     * The scale of the landscape picture on the stage.
     */
    fun getScale(): Float = landscape.getViewPart().getContainer().scaleX

    /**
     * The folder of the season files, or null for the landscape's own folder.
     */
    fun getSeasonDirPath(): String? = seasonDirPath

    fun setSeasonDirPath(value: String?) {
        seasonDirPath = value
    }

    /**
     * The season to show: the landscape context's.
     */
    fun getSeasonPathOrId(): String = landscape.context.season

    /**
     * The top of the landscape picture, in the book's container.
     */
    protected fun LandscapeContext.getTop(): Float = landscape.getViewPart().getContainer().y

    protected fun LandscapeContext.getWidth(): Float = landscape.pixelWidth * getScale()

    protected fun LandscapeContext.getHeight(): Float = landscape.pixelHeight * getScale()

    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doAttachBegin() {}

    protected open fun doAttach() {}

    /**
     * Removes the content from the container.
     */
    protected open fun doDetach() {
        val content = contentDob
        val container = displayObject as? DisplayObjectContainer
        if (content != null && container != null && content.parent === container) container.removeChild(content)
        contentDob = null
    }

    protected open fun doSeasonChange() {}

    protected open fun doMarkFileUsage() {}

    protected open fun doDispose() {}

    override fun toString(): String = "${javaClass.simpleName}(path=$path, seasonId=$seasonId)"
}

/**
 * The folder of the landscape's files (its assets path).
 */
internal fun Landscape.getDirPath(): String = requireAssetsUrl().removePrefix("assets://")

/**
 * The loaded sprite tree; the same as [RenderedTask.stage].
 */
internal val RenderedTask.spriteTree: SpriteTree?
    get() = stage

/**
 * With the season fade, the loaded texture is not made render-ready by the load: it is uploaded
 * from the landscape's loading queue instead.
 */
internal fun RenderedTask.setSeasonFadeEnabled(value: Boolean) = setReady(!value)

/**
 * A display object of the tree by its key, or null.
 */
internal fun SpriteTree.createDob(name: String): DisplayObject? = findDisplayObjectOrNull(name)

/**
 * Adds a listener without argument; [Signal.remove] with the same function removes it.
 */
internal fun Signal.add(listener: () -> Unit) = addFunction(listener, false)

/**
 * Queues the upload of the texture to the GPU, done on its renderer's thread.
 */
internal fun LoadingQueue.add(texture: BaseTexture) = add(TextureUploadTask(texture))

private class TextureUploadTask(private val texture: BaseTexture) : Task() {
    override fun doStart() {
        val owner = threadController
        texture.renderer.post {
            if (texture.isValid()) texture.bind(0)
            owner.post { done() }
        }
    }
}
