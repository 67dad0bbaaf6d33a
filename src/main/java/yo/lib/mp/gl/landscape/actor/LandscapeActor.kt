package yo.lib.mp.gl.landscape.actor

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import context.LandscapeContext
import geom.Vector2
import platform.BuildFlags
import projection.Projector
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Ticker
import script.Script

/**
 * A thing living in a landscape: it holds its picture ([content]) and stands at a world position
 * (worldX to the right, worldY down, worldZ into the distance). While [isProjected] the landscape
 * view's projector places it on the screen from that position, shrinking it with depth
 * ([zScale]). It faces a side ([direction], 1 left or 2 right), may be mirrored ([flipX]), moves
 * by [vx] world units a second and runs a [script], both ticked by its [ticker] while it plays.
 */
open class LandscapeActor(val landscapeView: LandscapeController, val content: DisplayObject) : DisplayObjectContainer() {
    val landscape: Landscape
        get() = landscapeView.landscape

    val context: LandscapeContext
        get() = landscape.context

    /**
     * The actor's extent in its own coordinates at its scale.
     */
    val bounds = Rectangle()

    /**
     * Whether removing the actor from its parent disposes it.
     */
    var toDisposeOnExit = true

    /**
     * Objects this actor draws itself (attached to its picture) rather than its parent.
     */
    val dobsDrawnByMyself = ArrayList<DisplayObject>()

    private var worldXValue = 0f
    private var worldYValue = 0f
    private var worldZValue = 0f

    var worldX: Float
        @JvmName("worldXValue") get() = getWorldX()
        @JvmName("worldXValue") set(value) = setWorldX(value)

    open fun getWorldX(): Float = worldXValue

    open fun setWorldX(value: Float) {
        if (worldXValue == value) return
        worldXValue = value
        updateProjection()
    }

    var worldY: Float
        @JvmName("worldYValue") get() = getWorldY()
        @JvmName("worldYValue") set(value) = setWorldY(value)

    open fun getWorldY(): Float = worldYValue

    open fun setWorldY(value: Float) {
        if (worldYValue == value) return
        worldYValue = value
        updateProjection()
    }

    open fun getWorldZ(): Float = worldZValue

    open fun setWorldZ(value: Float) {
        if (worldZValue == value) return
        worldZValue = value
        distanceMeters = value
        updateProjection()
    }

    var worldZ: Float
        @JvmName("worldZValue") get() = getWorldZ()
        @JvmName("worldZValue") set(value) = setWorldZ(value)

    /**
     * The world position on the ground plane's axes x and y, as a new vector.
     */
    val worldPositionXY: Vector2
        get() = Vector2(worldXValue, worldYValue)

    /**
     * The space the actor's shapes are laid out in: 0 its own, 1 the landscape's world (the
     * points of its physics shapes are world positions).
     */
    var coordinateSpace = 0

    /**
     * Whether the projector places the actor; an actor attached to another keeps its own x, y
     * and scale.
     */
    var isProjected = true
        set(value) {
            if (field == value) return
            field = value
            updateProjection()
        }

    /**
     * The side the actor faces: 1 left, 2 right.
     */
    var direction: Int
        @JvmName("directionValue") get() = getDirection()
        @JvmName("directionValue") set(value) = setDirection(value)

    private var directionField = 2

    open fun getDirection(): Int = directionField

    open fun setDirection(value: Int) {
        if (directionField == value) return
        directionField = value
        updateContentTransform()
    }

    /**
     * Mirrors the picture horizontally.
     */
    var flipX = false
        set(value) {
            if (field == value) return
            field = value
            updateContentTransform()
        }

    /**
     * Horizontal speed in world units a second.
     */
    var vx = 0f

    private var isAdded = false

    /**
     * The landscape view's projector: the actor's own view places it, added to the display tree
     * or not yet (actors read their projection scale while they are built).
     */
    val projector: Projector?
        get() = landscapeView.getProjector()

    fun requireProjector(): Projector = checkNotNull(projector) { "Projector missing, the actor is not added, name=$name" }

    /**
     * How much depth shrinks the actor: 1 at the picture plane and when not projected.
     */
    val zScale: Float
        get() {
            val p = projector
            return if (p == null || !isProjected) 1f else p.depthFactor(getWorldZ())
        }

    /**
     * The actor's scale on the screen: its own scale, shrunk by depth and scaled by the projector.
     */
    val screenScale: Float
        get() = scale * zScale * (projector?.scale ?: 1f)

    var isPlayState = true
        private set

    /**
     * The side the actor's picture faces unmirrored; bounds are mirrored when [direction] differs.
     */
    var defaultDirection = 2

    /**
     * How far past the viewport edge, in world units, the actor counts as far off it.
     */
    var offscreenDistance = 0f

    /**
     * Set when the actor is put aside (hidden, out of play) after its script.
     */
    var isParked = false

    /**
     * True while something outside the actor's script (a user drag, another actor) controls it.
     */
    val externalControl = ObservableValue(false)

    fun releaseControl() {
        externalControl.value = false
    }

    fun getScreenX(): Float = x

    fun getScreenY(): Float = y

    /**
     * Plays or pauses the actor: its motion, script and picture.
     */
    fun setPlay(value: Boolean) {
        if (isPlayState == value) return
        isPlayState = value
        doPlayStateChange(value)
    }

    protected open fun doPlayStateChange(isPlay: Boolean) {}

    var script: Script? = null
        private set

    /**
     * Runs [s] in place of the current script (which is cancelled); [onFinish] is called when it
     * finishes, and the actor forgets it then.
     */
    fun runScript(s: Script, onFinish: ((Script) -> Unit)? = null) {
        val old = script
        if (old != null && old !== s) {
            script = null
            old.cancel()
        }
        script = s
        s.actor = this
        s.onFinishSignal.addOnce { _: Any? ->
            if (script === s) {
                script = null
                doScriptFinish(s)
            }
            onFinish?.invoke(s)
        }
        s.start()
    }

    /**
     * Called when the actor's current script finishes (also when cancelled), unless another
     * script has already replaced it.
     */
    protected open fun doScriptFinish(script: Script) {}

    private var lastTickMs = -1L

    private val tickListener: (Any?) -> Unit = { value -> onTick(value as Long) }

    /**
     * The frame clock moving the actor and its script.
     */
    var ticker: Ticker? = null
        set(value) {
            if (field === value) return
            field?.onTick?.remove(tickListener)
            field = value
            lastTickMs = -1L
            value?.onTick?.add(tickListener)
        }

    private fun onTick(timeMs: Long) {
        val last = lastTickMs
        lastTickMs = timeMs
        if (last < 0 || !isPlayState || isDisposed) return
        val seconds = (timeMs - last) / 1000f * BuildFlags.timeScale
        if (vx != 0f) worldX += vx * seconds
        script?.tick(seconds)
    }

    init {
        addChild(content)
        updateContentTransform()
    }

    /**
     * The picture is mirrored when [flipX] is set, and shrunk by depth while projected.
     */
    private fun updateContentTransform() {
        val depthScale = if (isProjected) zScale * (projector?.scale ?: 1f) else 1f
        content.scaleX = if (flipX) -depthScale else depthScale
        content.scaleY = depthScale
    }

    /**
     * Places the actor on the screen from its world position, while projected and added.
     */
    fun updateProjection() {
        val p = projector
        if (isProjected && p != null) {
            x = p.projectX(worldXValue, worldZValue)
            y = p.projectY(worldYValue, worldZValue)
        }
        updateContentTransform()
    }

    override fun doAdded() {
        super.doAdded()
        isAdded = true
        updateProjection()
    }

    override fun doRemoved() {
        super.doRemoved()
        isAdded = false
        if (toDisposeOnExit && !isDisposed && !isDisposing) {
            dispose()
        }
    }

    /**
     * Set while [dispose] runs, so the removal it makes does not dispose the actor again.
     */
    private var isDisposing = false

    override fun dispose() {
        if (isDisposed || isDisposing) return
        isDisposing = true
        ticker = null
        val s = script
        script = null
        s?.cancel()
        super.dispose()
    }
}
