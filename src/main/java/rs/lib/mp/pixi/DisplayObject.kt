package rs.lib.mp.pixi

import color.ColorUtils
import hashing.NameHasher
import platform.Platform
import rs.core.event.Signal
import rs.core.thread.ThreadController
import kotlin.math.cos
import kotlin.math.sin

/**
 * A node of the display tree. Its transform is x, y, scale, rotation (radians) and pivot; the world
 * transform, alpha, visibility and colour transform combine it with its parents' and are recomputed
 * lazily after an invalidation. Transforms are 2x3 affine matrices [a, b, tx, c, d, ty].
 */
open class DisplayObject {
    /**
     * The thread the display object was created on, which is its stage's thread.
     */
    @get:JvmName("threadControllerValue")
    val threadController: ThreadController = Platform.getThreadController()

    fun getThreadController(): ThreadController = threadController

    var name: String? = null
        @JvmName("nameValue") get
        @JvmName("nameValue") set(value) {
            field = value
            nameHash = NameHasher.hash(value)
        }

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    var nameHash: Int = 0
        private set

    /**
     * Free data attached by the code that built the object.
     */
    var data: Any? = null

    var parent: DisplayObjectContainer? = null
        @JvmName("parentValue") get
        internal set

    fun requireParent(): DisplayObjectContainer = checkNotNull(parent) { "$name has no parent" }

    fun getParent(): DisplayObjectContainer? = parent

    var isRenderable = true

    /**
     * How far from the viewer the object stands, in meters; a landscape orders its children by it.
     */
    var distanceMeters = 0f

    /**
     * A depth in projected units that replaces [distanceMeters] when set; NaN when unset.
     */
    var pseudoZ = Float.NaN

    private var disposed = false

    fun isDisposed(): Boolean = disposed

    val isDisposed: Boolean
        @JvmName("isDisposedValue") get() = disposed

    // Transform

    var x = 0f
        @JvmName("xValue") get
        @JvmName("xValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var y = 0f
        @JvmName("yValue") get
        @JvmName("yValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var pivotX = 0f
        @JvmName("pivotXValue") get
        @JvmName("pivotXValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var pivotY = 0f
        @JvmName("pivotYValue") get
        @JvmName("pivotYValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var rotation = 0f
        @JvmName("rotationValue") get
        @JvmName("rotationValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var scaleX = 1f
        @JvmName("scaleXValue") get
        @JvmName("scaleXValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }
    var scaleY = 1f
        @JvmName("scaleYValue") get
        @JvmName("scaleYValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldTransform(false)
        }

    fun getX(): Float = x

    fun setX(value: Float) {
        x = value
    }

    fun getY(): Float = y

    fun setY(value: Float) {
        y = value
    }

    fun getPivotX(): Float = pivotX

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun getPivotY(): Float = pivotY

    fun setPivotY(value: Float) {
        pivotY = value
    }

    fun getRotation(): Float = rotation

    fun setRotation(value: Float) {
        rotation = value
    }

    fun getScaleX(): Float = scaleX

    fun setScaleX(value: Float) {
        scaleX = value
    }

    fun getScaleY(): Float = scaleY

    fun setScaleY(value: Float) {
        scaleY = value
    }

    /**
     * Reads scaleY's partner scaleX; setting it sets both.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    var isWorldTransformInvalid = true
        private set
    private val worldTransformValue = FloatArray(6)
    private val localTransform = FloatArray(6)

    open fun invalidateWorldTransform(invalidateChildren: Boolean) {
        isWorldTransformInvalid = true
    }

    /**
     * An affine matrix [a, b, tx, c, d, ty] that replaces the transform made of position, pivot,
     * scale and rotation while set; call [customTransformUpdated] after writing into it.
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value
            invalidateWorldTransform(true)
        }

    fun customTransformUpdated() {
        invalidateWorldTransform(true)
    }

    fun getLocalTransform(): FloatArray {
        customTransform?.let {
            it.copyInto(localTransform)
            return localTransform
        }
        val c = cos(rotation)
        val s = sin(rotation)
        val t = localTransform
        t[0] = c * scaleX
        t[1] = -s * scaleY
        t[3] = s * scaleX
        t[4] = c * scaleY
        t[2] = x - (t[0] * pivotX + t[1] * pivotY)
        t[5] = y - (t[3] * pivotX + t[4] * pivotY)
        return t
    }

    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) {
                val local = getLocalTransform()
                val p = parent
                if (p == null) {
                    local.copyInto(worldTransformValue)
                } else {
                    MatrixUtils.multiplyAffine(p.worldTransform, local, worldTransformValue)
                }
                isWorldTransformInvalid = false
            }
            return worldTransformValue
        }

    /**
     * Maps a point in stage coordinates to this object's coordinates.
     */
    fun globalToLocal(x: Float, y: Float, out: FloatArray = FloatArray(2)): FloatArray {
        val t = worldTransform
        val det = t[0] * t[4] - t[1] * t[3]
        val dx = x - t[2]
        val dy = y - t[5]
        out[0] = (t[4] * dx - t[1] * dy) / det
        out[1] = (-t[3] * dx + t[0] * dy) / det
        return out
    }

    /**
     * Writes the local point of the global point [p] into [out] and returns [out].
     */
    fun globalToLocal(p: geom.Vector2, out: geom.Vector2): geom.Vector2 {
        val local = globalToLocal(p.x, p.y)
        out.x = local[0]
        out.y = local[1]
        return out
    }

    /**
     * Takes this object out of its parent, if it has one.
     */
    fun removeFromParent() {
        parent?.removeChild(this)
    }

    fun localToGlobal(x: Float, y: Float, out: FloatArray = FloatArray(2)): FloatArray {
        val t = worldTransform
        out[0] = t[0] * x + t[1] * y + t[2]
        out[1] = t[3] * x + t[4] * y + t[5]
        return out
    }

    // Alpha

    var alpha = 1f
        @JvmName("alphaValue") get
        @JvmName("alphaValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldAlpha()
        }

    fun getAlpha(): Float = alpha

    fun setAlpha(value: Float) {
        alpha = value
    }

    var isWorldAlphaInvalid = true
        private set
    private var worldAlphaValue = 1f

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) {
                worldAlphaValue = alpha * (parent?.worldAlpha ?: 1f)
                isWorldAlphaInvalid = false
            }
            return worldAlphaValue
        }

    // Visibility

    var isVisible = true
        @JvmName("isVisibleValue") get
        @JvmName("isVisibleValue") set(value) {
            if (field == value) return
            field = value
            invalidateWorldVisible()
            visibleChangeSignal?.dispatch(this)
        }

    private var visibleChangeSignal: Signal? = null

    /**
     * Fires with this object when [isVisible] changes; made on first use.
     */
    val onVisibleChange: Signal
        get() = visibleChangeSignal ?: Signal().also { visibleChangeSignal = it }

    var visible: Boolean
        @JvmName("visibleValue") get() = isVisible
        @JvmName("visibleValue") set(value) {
            isVisible = value
        }

    open fun isVisible(): Boolean = isVisible

    open fun setVisible(value: Boolean) {
        isVisible = value
    }

    private var worldVisibleInvalid = true
    private var worldVisibleValue = true

    fun isWorldVisibleInvalid(): Boolean = worldVisibleInvalid

    open fun invalidateWorldVisible() {
        worldVisibleInvalid = true
    }

    /**
     * Visible here and in every parent.
     */
    fun isWorldVisible(): Boolean = isWorldVisible

    val isWorldVisible: Boolean
        @JvmName("isWorldVisibleValue") get() {
            if (worldVisibleInvalid) {
                worldVisibleValue = isVisible && (parent?.isWorldVisible ?: true)
                worldVisibleInvalid = false
            }
            return worldVisibleValue
        }

    // Clip rect

    var clipRect: StationItem? = null
        set(value) {
            field = value
            invalidateWorldClipRect()
        }

    var isWorldClipRectInvalid = true
        private set

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    /**
     * The stage area drawing of this object is clipped to: its [clipRect]'s bounds in stage
     * coordinates cut by its parents' clip, or null when nothing clips it.
     */
    val worldClipRect: StationItem?
        get() {
            val parentClip = parent?.worldClipRect
            val own = clipRect ?: return parentClip
            val p0 = localToGlobal(own.x, own.y)
            val p1 = localToGlobal(own.x + own.width, own.y + own.height)
            var left = minOf(p0[0], p1[0])
            var top = minOf(p0[1], p1[1])
            var right = maxOf(p0[0], p1[0])
            var bottom = maxOf(p0[1], p1[1])
            if (parentClip != null) {
                left = maxOf(left, parentClip.left())
                top = maxOf(top, parentClip.top())
                right = minOf(right, parentClip.right())
                bottom = minOf(bottom, parentClip.bottom())
            }
            return StationItem(left, top, maxOf(0f, right - left), maxOf(0f, bottom - top))
        }

    // Enabled and interactive

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            updateWorldEnabled()
        }

    var isWorldEnabled = true
        private set

    open fun updateWorldEnabled() {
        isWorldEnabled = isEnabled && (parent?.isWorldEnabled ?: true)
    }

    var isInteractive = false
        @JvmName("isInteractiveValue") get
        @JvmName("isInteractiveValue") set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }

    var interactive: Boolean
        @JvmName("interactiveValue") get() = isInteractive
        @JvmName("interactiveValue") set(value) {
            isInteractive = value
        }

    open fun isInteractive(): Boolean = isInteractive

    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    /**
     * Runs after the interactive flag changed.
     */
    protected open fun doSetInteractive(interactive: Boolean) {}

    // Pointer input

    private var motionSignal: Signal? = null

    /**
     * Fires with each [MotionEvent] this object receives, before [doMotion].
     */
    val onMotion: Signal
        @JvmName("onMotionValue") get() = motionSignal ?: Signal().also { motionSignal = it }

    fun getOnMotion(): Signal = onMotion

    /**
     * The object holding the pointer since the last press; kept on the object the events are sent
     * to, normally the stage.
     */
    private var motionTarget: DisplayObject? = null

    /**
     * Routes a pointer event in stage coordinates, sent to the root of the tree. A press goes to the
     * topmost visible, enabled, interactive object under the point, which then keeps the moves and
     * the release. The event goes to that target and then up its interactive parents until one
     * consumes it.
     */
    fun dispatchMotion(e: MotionEvent) {
        if (e.isDown()) motionTarget = findMotionTarget(e.x, e.y)
        var target = motionTarget
        if (target != null && target.stage == null) target = null
        if (target == null && !e.isUp() && !e.isCancel()) target = findMotionTarget(e.x, e.y)
        if (e.isUp() || e.isCancel()) motionTarget = null
        var o = target
        while (o != null && !e.consumed) {
            if (o.isInteractive && o.isWorldEnabled) {
                e.target = o
                o.handleMotion(e)
            }
            o = o.parent
        }
    }

    /**
     * The topmost visible, enabled, interactive object in this subtree hit at the stage point.
     */
    fun findMotionTarget(x: Float, y: Float): DisplayObject? {
        if (!isVisible || !isEnabled) return null
        if (this is DisplayObjectContainer) {
            for (i in children.indices.reversed()) {
                val hit = children[i].findMotionTarget(x, y)
                if (hit != null) return hit
            }
        }
        return if (isInteractive && globalHitTest(x, y)) this else null
    }

    /**
     * Receives a routed pointer event: the [onMotion] listeners first, then [doMotion] unless they
     * consumed it.
     */
    open fun handleMotion(e: MotionEvent) {
        motionSignal?.dispatch(e)
        if (!e.consumed) doMotion(e)
    }

    protected open fun doMotion(e: MotionEvent) {}

    // Colour

    var colorTransform: FloatArray? = null
        set(value) {
            field = value
            invalidateColorTransform()
        }

    open var compositeColorTransform: FloatArray? = null
        protected set

    var isColorTransformInvalid = true

    /**
     * Paints the object in the colour (0xRRGGBB).
     */
    fun setColor(color: Int) {
        colorTransform = ColorUtils.colorToTransform(color)
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    /**
     * Combines the parent's composite transform with this object's own.
     */
    open fun updateColorTransform() {
        val parentTransform = parent?.compositeColorTransform
        compositeColorTransform = when {
            parentTransform == null -> colorTransform
            colorTransform == null -> parentTransform
            else -> ColorUtils.concatColorTransforms(colorTransform, parentTransform, compositeColorTransform.takeIf { it !== parentTransform && it !== colorTransform })
        }
        isColorTransformInvalid = false
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * The object's own colour transform. When the object has none yet, it gets its own identity
     * transform first, so a caller may write into the result and then call
     * [applyColorTransform].
     */
    fun requestColorTransform(): FloatArray {
        colorTransform?.let { return it }
        val own = ColorUtils.createColorTransform()
        colorTransform = own
        updateColorTransform()
        return own
    }

    // Stage

    open var stageRoot: Stage? = null
        set(value) {
            val old = field
            if (old === value) return
            field = value
            if (value != null) doStageAdded() else doStageRemoved()
        }

    var stage: Stage?
        @JvmName("stageValue") get() = stageRoot
        @JvmName("stageValue") set(value) {
            stageRoot = value
        }

    fun getStage(): Stage? = stageRoot

    fun requireStage(): Stage = checkNotNull(stageRoot) { "stage missing, name=$name" }

    protected open fun doStageAdded() {}

    protected open fun doStageRemoved() {}

    fun afterAdded() {
        doAdded()
    }

    fun afterRemoved() {
        doRemoved()
    }

    protected open fun doAdded() {}

    protected open fun doRemoved() {}

    // Hit testing

    var hitRect: StationItem? = null
        set(value) {
            field = value
            doAfterHitRectChange()
        }

    protected open fun doAfterHitRectChange() {}

    /**
     * Tests a point in this object's own coordinates: inside the hit rect, when there is one.
     */
    open fun hitTest(x: Float, y: Float): Boolean {
        val r = hitRect ?: return false
        return x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height
    }

    open fun wantHitTest(): Boolean = hitRect != null

    /**
     * Tests a point in stage coordinates.
     */
    open fun globalHitTest(x: Float, y: Float): Boolean {
        val p = globalToLocal(x, y)
        return hitTest(p[0], p[1])
    }

    open fun dragged() {}

    // Frames and disposal

    open fun frameUpdate(timestamp: Long) {}

    open fun dispose() {
        if (disposed) return
        beforeDispose()
        // A parent that already let go of the child (while disposing itself) only loses the link.
        val p = parent
        if (p != null && p.hasChild(this)) p.removeChild(this) else parent = null
        disposed = true
        doDispose()
    }

    protected open fun beforeDispose() {}

    protected open fun doDispose() {}

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}
